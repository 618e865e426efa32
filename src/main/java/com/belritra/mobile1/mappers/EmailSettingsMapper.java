/*
 * Extracts EmailId from settings JSON: it returns null for a null object and an empty string when
 * the key is absent.
 */
package com.belritra.mobile1.mappers;

import org.json.JSONObject;

public class EmailSettingsMapper {

    public String mapEmailSettingsFrom(JSONObject emailSettingsJSON) {
        String email = null;
        if (emailSettingsJSON != null) {
            email = emailSettingsJSON.optString("EmailId");
        }
        return email;
    }

}
