/*
 * Reads an optional Tokens array of integer ids from a service reply.
 */
package com.belritra.mobile1.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TokenServiceResponse extends ServiceResponse {

    public final ArrayList<Long> tokens = new ArrayList<Long>();

    public TokenServiceResponse(String responseString) {
        super();
        mapResponse(responseString);
    }

    @Override
    void mapFrom(JSONObject jobj) throws JSONException {
        JSONArray jarray = jobj.optJSONArray("Tokens");
        if (jarray != null) {
            for (int i = 0; i < jarray.length(); i++)
                tokens.add(Long.parseLong(jarray.get(i).toString()));
        }
    }

}
