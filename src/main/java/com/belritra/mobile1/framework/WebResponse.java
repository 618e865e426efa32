/*
 * Result of a web call: a status code, body text and error flag. failed() builds a 500 error
 * holding a message, and 401 counts as unauthorized.
 */
package com.belritra.mobile1.framework;

public class WebResponse {
    public int responseCode;
    public String responseText;
    public boolean hasError;

    public static WebResponse failed(String message) {
        WebResponse response = new WebResponse();
        response.hasError = true;
        response.responseCode = 500;
        response.responseText = message;
        return response;
    }

    public boolean isUnauthorized() {
        return responseCode == 401;
    }

    @Override
    public String toString() {
        return String.format("%d : %s", responseCode, responseText);
    }
}
