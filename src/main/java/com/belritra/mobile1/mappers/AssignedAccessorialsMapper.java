/*
 * Turns a stop's assigned accessorials from a JSON array into StopAccessorial records, each marked
 * Pending. A null array gives an empty list. An entry that is not an object or lacks a required
 * key is logged and skipped, so the result can be shorter than the input. canDelete is always set
 * to false, whatever the server sends.
 */
package com.belritra.mobile1.mappers;

import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.TransactionStatus;
import com.belritra.mobile1.model.data.transactions.StopAccessorial;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssignedAccessorialsMapper {

    public ArrayList<StopAccessorial> mapAssignedAccessorialsFrom(JSONArray stopAccessorials) {
        ArrayList<StopAccessorial> assignedStopAccesorials;
        if (stopAccessorials == null) {
            assignedStopAccesorials = new ArrayList<>();
        } else {
            assignedStopAccesorials = new ArrayList<>();

            // Example: three entries where the second lacks CanEdit give a list of two, holding
            // the first and third entries.
            for (int i = 0; i < stopAccessorials.length(); i++) {
                try {
                    JSONObject stopAccessorialObj = stopAccessorials.getJSONObject(i);
                    assignedStopAccesorials.add(mapStopAccessorialFrom(stopAccessorialObj));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utility.logError("ETrack_Accessorial", e.toString());
                }
            }
        }
        return assignedStopAccesorials;
    }

    private StopAccessorial mapStopAccessorialFrom(JSONObject stopAccessorialObj) throws JSONException {

        StopAccessorial stopAccessorial = new StopAccessorial();
        stopAccessorial.transactionStatus = TransactionStatus.Pending;
        stopAccessorial.accessorialPKey = stopAccessorialObj.getLong("AccessorialPkey");
        // The key must be spelled exactly "Availedquantity"; getInt throws if it is absent or not
        // numeric, which drops the entry.
        stopAccessorial.Quantity = stopAccessorialObj.getInt("Availedquantity");
        stopAccessorial.canAdd = stopAccessorialObj.getBoolean("CanAdd");
        stopAccessorial.canView = stopAccessorialObj.getBoolean("CanView");
        stopAccessorial.canEdit = stopAccessorialObj.getBoolean("CanEdit");
        stopAccessorial.canDelete = false;

        return stopAccessorial;

    }
}
