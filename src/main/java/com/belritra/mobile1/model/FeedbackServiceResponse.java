/*
 * Reads an issue reply's id, key and self link and records success or failure on the inherited
 * status.
 */
package com.belritra.mobile1.model;

import com.belritra.mobile1.framework.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackServiceResponse extends ServiceResponse {

    public String id;
    public String key;
    public String self;

    public FeedbackServiceResponse(String responseText) {

        try {
            // Marked successful first. Either failed call below then overrides this.
            super.success("Success");

            JSONObject response = new JSONObject(responseText);
            // Parses directly instead of through mapResponse. A missing id or key throws and is
            // handled by the catch.
            this.mapFrom(response);

            if (Utility.isNullOrEmpty(this.key)) {
                // A reply that maps but carries an empty key still counts as failed.
                super.failed("Jira issue key is null/empty");
            }

        } catch (Exception e) {
            final String message = "There was a problem mapping Jira response";
            Utility.logException("ETrack_RequestManager", e, message);
            super.failed(message);
        }
    }

    @Override
    void mapFrom(JSONObject response) throws JSONException {
        this.id = response.getString("id");
        this.key = response.getString("key");
        // Optional field that becomes an empty string when absent.
        this.self = response.optString("self");
    }
}
