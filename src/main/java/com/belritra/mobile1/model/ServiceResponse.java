/*
 * Turns a service's JSON reply into a success flag, a message and an optional error identifier. It
 * then passes the same object to the mapFrom hook so subclasses can read their own fields, and any
 * error makes the response a failure with a fixed message.
 */
package com.belritra.mobile1.model;

import com.belritra.mobile1.framework.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceResponse {

    protected boolean isSucceeded;
    private String message;
    private String errorIdentifier;

    final String IsSucceedKey = "IsSucceed";
    final String MessageKey = "Message";
    final String ErrorIdentifierKey = "ErrorIdentifier";


    public ServiceResponse() {

    }

    public void failed(String errorMessage) {
        isSucceeded = false;
        message = errorMessage;
    }

    public void success(String successMessage) {
        isSucceeded = true;
        message = successMessage;
    }

    /**
     * Subclasses call super() and then mapResponse themselves. Their field initializers run only
     * after this constructor, so an overridden mapFrom called from here would see those fields
     * still null.
     */
    public ServiceResponse(String responseString) {
        mapResponse(responseString);
    }

    public String getMessage() {
        return message;
    }

    public boolean getIsSucceeded() {
        return isSucceeded;
    }

    public String getErrorIdentifier() {
        return errorIdentifier;
    }

    public void mapResponse(String responseString) {
        try {
            JSONObject jobj = new JSONObject(responseString);

            // IsSucceed and Message are required, and a missing one throws into the catch. A
            // missing ErrorIdentifier becomes an empty string instead.
            this.isSucceeded = jobj.getBoolean(IsSucceedKey);
            this.message = jobj.getString(MessageKey);
            this.errorIdentifier = jobj.optString(ErrorIdentifierKey);

            mapFrom(jobj);
        } catch (Exception e) {
            String errorMessage = "There was a problem mapping response";
            Utility.logException("ETrack_RequestManager", e, errorMessage);
            failed(errorMessage);
        }
    }

    void mapFrom(JSONObject jobj) throws JSONException {

    }

}
