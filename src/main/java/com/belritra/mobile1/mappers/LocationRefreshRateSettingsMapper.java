/*
 * Reads TimeInterval as an int widened to long. It gives 0 when the object is null or the key is
 * absent.
 */
package com.belritra.mobile1.mappers;

import org.json.JSONObject;

public class LocationRefreshRateSettingsMapper {

    public long mapLocationRefreshRateSettingsFrom(JSONObject refreshRateSettingsJSON) {
        long timeIntervalInMinutes = 0;
        if (refreshRateSettingsJSON != null) {
            timeIntervalInMinutes = refreshRateSettingsJSON.optInt("TimeInterval");
        }
        return timeIntervalInMinutes;
    }

}
