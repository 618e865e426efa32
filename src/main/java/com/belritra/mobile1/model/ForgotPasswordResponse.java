/*
 * Reads the contact URL from a forgot-password reply.
 */
package com.belritra.mobile1.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordResponse extends ServiceResponse {

    public String contactUrl;

    public ForgotPasswordResponse(String responseText) {
        this.mapResponse(responseText);
    }

    @Override
    void mapFrom(JSONObject response) throws JSONException {
        // Required field: getString throws JSONException if ContactUrl is missing.
        this.contactUrl = response.getString("ContactUrl");
    }
}
