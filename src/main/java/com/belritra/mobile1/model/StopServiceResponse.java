/*
 * Reads an optional StopPKeys array of longs from a service reply. Without the array the list
 * stays empty, and success still depends on IsSucceed.
 */
package com.belritra.mobile1.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StopServiceResponse extends ServiceResponse {

	/**
	 * Public and not final, so callers may replace the list.
	 */
	public List<Long> stopPKeys = new ArrayList<Long>();
	
	public StopServiceResponse(String responseString) {
		super();
		mapResponse(responseString);
	}

	@Override
	void mapFrom(JSONObject jobj) throws JSONException {
		JSONArray jarray = jobj.optJSONArray("StopPKeys");
		if (jarray != null){
			for (int i = 0; i < jarray.length(); i++){
				stopPKeys.add(jarray.getLong(i));
			}
		}
		
	}
	
	

}
