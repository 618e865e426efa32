/*
 * Holds a login result: the session token, system URL and contractor identity read from the JSON
 * reply. The user name comes from the caller rather than from the reply.
 */
package com.belritra.mobile1.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationToken extends ServiceResponse {

    public String token;
    public String url;
    public String contractorId;
    public String contractorFullName;
    public String userName;

    public AuthenticationToken() {

    }

    public AuthenticationToken(String response, String userName) {
        this.mapResponse(response);
        // Set after mapping, so userName always comes from the argument and not from anything in
        // the reply.
        this.userName = userName;
    }

    @Override
    void mapFrom(JSONObject response) throws JSONException {
        // getString and getBoolean throw JSONException if Token, SystemUrl, ContractorId or
        // IsSucceed is missing. ContractorName is optional and becomes an empty string.
        this.token = response.getString("Token");
        this.url = response.getString("SystemUrl");
        this.contractorId = response.getString("ContractorId");
        this.contractorFullName = response.optString("ContractorName");
        this.isSucceeded = response.getBoolean("IsSucceed");
    }
}
