/*
 * Holds the chat token from a reply's ChatToken field. The no-argument constructor leaves it null.
 */
package com.belritra.mobile1.model;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseAuthTokenResponse extends ServiceResponse {

    public FirebaseAuthTokenResponse(String responseText) {
        this.mapResponse(responseText);
    }

    public FirebaseAuthTokenResponse() {

    }

    public String chatToken;

    @Override
    void mapFrom(JSONObject response) throws JSONException {
        // getString throws JSONException when ChatToken is absent.
        this.chatToken = response.getString("ChatToken");
    }
}
