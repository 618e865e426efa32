/*
 * Fetches the error-log email settings from the server and maps the JSON reply to a string.
 * Returns null when the response reports an error.
 */
package com.belritra.mobile1.services;

import com.belritra.mobile1.framework.RestHelper;
import com.belritra.mobile1.framework.WebResponse;
import com.belritra.mobile1.mappers.EmailSettingsMapper;

import org.json.JSONObject;

public class EmailSettingsService {

    public String getEmailSettings() throws Exception {
        WebResponse response = new RestHelper().Get("contractor/errorLogEmailSettings");
        return response.hasError ? null : new EmailSettingsMapper().mapEmailSettingsFrom(new JSONObject(response.responseText));
    }
}
