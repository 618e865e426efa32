/*
 * Turns a reply's ExceptionTokens array into a map from each token to the exception key the
 * service assigned. getModelIds exposes the tokens.
 */
package com.belritra.mobile1.model;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExceptionServiceResponse extends ServiceResponse {

    public ExceptionServiceResponse(String responseText) {
        super();
        this.mapResponse(responseText);
    }

    /**
     * Keys are Token values parsed as longs, and values are ExceptionPKey. A repeated token keeps
     * the last key seen.
     */
    public final HashMap<Long, Long> exceptionTokens = new HashMap<>();

    @Override
    void mapFrom(JSONObject response) throws JSONException {
        JSONArray tokens = response.optJSONArray("ExceptionTokens");
        if (tokens != null) {
            for (int indx = 0; indx < tokens.length(); indx++) {
                JSONObject obj = tokens.getJSONObject(indx);
                // Token arrives as a string and is parsed, so a non-numeric token throws
                // NumberFormatException, which is not a JSONException.
                this.exceptionTokens.put(Long.parseLong(obj.getString("Token")), obj.getLong("ExceptionPKey"));
            }
        }
    }

    public Set<Long> getModelIds() {
        // HashMap's key set is a live view, so removing from it also removes the map entry.
        return this.exceptionTokens.keySet();
    }
}
