/*
 * Collects the StopPKeys array from a service reply as a list of longs.
 */
package com.belritra.mobile1.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StopEtaUpdateServiceResponse extends ServiceResponse {

    public final List<Long> stopPKeys = new ArrayList<Long>();

    public StopEtaUpdateServiceResponse(String response) {
        super();
        mapResponse(response);
    }

    @Override
    void mapFrom(JSONObject jobj) throws JSONException {
        // getJSONArray requires StopPKeys, so a reply without it throws, and mapResponse marks the
        // response failed.
        JSONArray jarray = jobj.getJSONArray("StopPKeys");
        if (jarray != null) {
            for (int i = 0; i < jarray.length(); i++) {
                stopPKeys.add(jarray.getLong(i));
            }
        }
    }

}
