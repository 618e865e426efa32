/*
 * Reads an optional ExceptionPKeys array of longs from a service reply and exposes the list and
 * its count. A missing array leaves the list empty.
 */
package com.belritra.mobile1.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StopExceptionImageResponse extends ServiceResponse {

	final ArrayList<Long> exceptionPKeys = new ArrayList<Long>();
	public static final String ExceptionPKeys = "ExceptionPKeys";
	
	public StopExceptionImageResponse(String responseString) {
		super();
		mapResponse(responseString);
	}

	@Override
	void mapFrom(JSONObject jobj) throws JSONException {

		JSONArray exceptions = jobj.optJSONArray(ExceptionPKeys);
		if (exceptions != null) {
			for (int i = 0; i < exceptions.length(); i++) {
				// A non-numeric element throws, and mapResponse turns that into a failed response.
				exceptionPKeys.add(exceptions.getLong(i));
			}
		}
		
	}

	public int getExceptionPKeysCount() {
	    return exceptionPKeys.size();
	}

	/**
	 * Returns the internal list itself, so changes by the caller alter this response.
	 */
	public ArrayList<Long> getExceptionPKeys() {
	    return exceptionPKeys;
	}

}
