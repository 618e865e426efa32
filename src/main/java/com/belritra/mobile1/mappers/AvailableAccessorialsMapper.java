/*
 * Maps the accessorials a stop may still receive into AvailableStopAccessorial objects. It carries
 * only the key and the add, view and edit flags. A null array yields an empty list. Malformed
 * entries are logged and skipped, not fatal. canDelete is always false here as well.
 */
package com.belritra.mobile1.mappers;

import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.data.AvailableStopAccessorial;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvailableAccessorialsMapper {

    public ArrayList<AvailableStopAccessorial> mapAvailableAccessorialsFrom(JSONArray stopAccessorials) {
        ArrayList<AvailableStopAccessorial> availableStopAccesorials;
        if (stopAccessorials == null) {
            availableStopAccesorials = new ArrayList<>();
        } else {
            availableStopAccesorials = new ArrayList<>();

            for (int i = 0; i < stopAccessorials.length(); i++) {
                try {
                    JSONObject availableStopAccessorialObj = stopAccessorials.getJSONObject(i);
                    availableStopAccesorials.add(mapAvaialbleStopAccessorialFrom(availableStopAccessorialObj));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utility.logError("ETrack_Accessorial", e.toString());
                }
            }
        }
        return availableStopAccesorials;
    }

    /**
     * AccessorialPkey and the three flags are required. A missing one throws, and the caller then
     * skips the entry.
     */
    private AvailableStopAccessorial mapAvaialbleStopAccessorialFrom(JSONObject stopAccessorialObj) throws JSONException {

        AvailableStopAccessorial availableStopAccessorial= new AvailableStopAccessorial();
        availableStopAccessorial.accessorialPKey = stopAccessorialObj.getLong("AccessorialPkey");
        availableStopAccessorial.canAdd = stopAccessorialObj.getBoolean("CanAdd");
        availableStopAccessorial.canView = stopAccessorialObj.getBoolean("CanView");
        availableStopAccessorial.canEdit = stopAccessorialObj.getBoolean("CanEdit");
        availableStopAccessorial.canDelete = false;
        return availableStopAccessorial;

    }
}
