/*
 * Calls the authentication endpoints with JSON bodies. authenticate exchanges a username and
 * password for an AuthenticationToken and stores the contractor's full name in Settings.
 * hasSessionExpired posts a token to the verify endpoint and reports whether that token is no
 * longer valid.
 */
package com.belritra.mobile1.services;

import com.belritra.mobile1.framework.Analytic;
import com.belritra.mobile1.framework.RestHelper;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.framework.WebResponse;
import com.belritra.mobile1.model.AuthenticationToken;
import com.belritra.mobile1.model.ServiceResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationService {
    public AuthenticationToken authenticate(String userName, String password) {
        AuthenticationToken authenticationToken;
        String authenticationRequest = getAuthenticationRequestData(userName, password);
        WebResponse authenticationResponse = new RestHelper().Post("authentication/contractcarrier", authenticationRequest);

        if (authenticationResponse.hasError) {
            Analytic.setData("Activity", "FailureAuthentication", "AuthenticatorActivity", null);
            // A failed call returns a token built with the no-argument constructor rather than
            // null, and the driver name is left unchanged.
            authenticationToken = new AuthenticationToken();
        } else {
            authenticationToken = new AuthenticationToken(authenticationResponse.responseText, userName);
            // Only a successful login updates the stored driver name.
            Settings.getInstance().setDriverName(authenticationToken.contractorFullName);
        }
        return authenticationToken;
    }

    public boolean hasSessionExpired(String token) {
        boolean isExpired = true;
        String requestData = getTokenRequestData(token);
        WebResponse response = new RestHelper().postWithNoLogs("authentication/verify", requestData);

        // The result starts as expired. An unauthorized reply keeps it expired, any other error
        // response counts as not expired, and a successful reply is expired only when the service
        // result is not succeeded.
        if (response.isUnauthorized()) {
            Utility.logError("ETrack_AuthenticationService", String.format("Token is unauthorized : %s", response.toString()));
        } else if (response.hasError) {
            Utility.logError("ETrack_AuthenticationService", String.format("Unable to verify token: %s", response.toString()));
            isExpired = false;
        } else {
            ServiceResponse serviceResponse = new ServiceResponse(response.responseText);
            isExpired = !serviceResponse.getIsSucceeded();
        }
        return isExpired;
    }

    private String getTokenRequestData(String token) {
        // Stays null if building the JSON fails, and that null is then posted.
        String postData = null;
        try {
            postData = new JSONObject().put("token", token).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return postData;
    }

    private String getAuthenticationRequestData(String userName, String password) {
        // Stays null if building the JSON fails, and that null is then sent to the authentication
        // endpoint.
        String requestData = null;
        try {
            requestData = new JSONObject()
                    .put("userName", userName)
                    .put("password", password).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestData;
    }
}
