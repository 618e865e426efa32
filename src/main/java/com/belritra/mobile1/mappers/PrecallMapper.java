/*
 * Converts a JSON array of stop precall records into Precall objects. mapStopPrecallsFrom walks
 * the array and hands each element to mapStopPrecallFrom. A null array gives an empty list, and an
 * element that fails is logged and left out.
 */
package com.belritra.mobile1.mappers;

import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.data.transactions.Precall;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrecallMapper {

    public PrecallMapper() {

    }

    public ArrayList<Precall> mapStopPrecallsFrom(JSONArray stopPrecalls) {
        ArrayList<Precall> precalls;

        if (stopPrecalls == null) {
            precalls = new ArrayList<>();
        } else {
            precalls = new ArrayList<>();
            for (int i = 0; i < stopPrecalls.length(); i++) {
                try {
                    JSONObject stopPrecall = stopPrecalls.getJSONObject(i);
                    precalls.add(mapStopPrecallFrom(stopPrecall));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utility.logError("ETrack_Precall", e.toString());
                }
            }
        }

        return precalls;
    }

    /**
     * All five keys are required, so a missing one throws and the caller skips this precall.
     * Updated is a date string passed to Utility.parseDateString.
     */
    private Precall mapStopPrecallFrom(JSONObject stopPrecall) throws JSONException {
        Precall precall = new Precall();

        precall.type = stopPrecall.getString("Type");
        precall.message = stopPrecall.getString("Message");
        precall.updated = Utility.parseDateString(stopPrecall.getString("Updated"));
        precall.result = stopPrecall.getString("Result");
        precall.stopPKey = stopPrecall.getLong("StopPKey");

        return precall;
    }
}
