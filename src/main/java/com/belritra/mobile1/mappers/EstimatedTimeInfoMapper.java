/*
 * Converts an estimated-time JSON object into an EstimatedTimeInfo by parsing three date strings
 * and copying a pre-call flag and two calling-window integers.
 */
package com.belritra.mobile1.mappers;

import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.data.EstimatedTimeInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class EstimatedTimeInfoMapper {

    /**
     * Every field is required, so a missing key or wrong type throws JSONException to the caller
     * and no partly filled object comes back.
     */
    public EstimatedTimeInfo mapFrom(JSONObject estimatedTimeInfoJson) throws JSONException {
        EstimatedTimeInfo estimatedTimeInfo = new EstimatedTimeInfo();

        estimatedTimeInfo.estimatedTimeOfArrival = Utility.parseDateString(estimatedTimeInfoJson.getString("EstimatedTimeOfArrival"));
        estimatedTimeInfo.estimatedTimeOfDeparture = Utility.parseDateString(estimatedTimeInfoJson.getString("EstimatedTimeOfDeparture"));
        estimatedTimeInfo.lastEnRoutePreCallMadeForEta = Utility.parseDateString(estimatedTimeInfoJson.getString("LastEnRoutePreCallMadeForEta"));
        estimatedTimeInfo.canInitiateEnRoutePreCall = estimatedTimeInfoJson.getBoolean("CanInitiateEnRoutePreCall");
        estimatedTimeInfo.callingWindowIntervalStart = estimatedTimeInfoJson.getInt("CallingWindowIntervalStart");
        estimatedTimeInfo.callingWindowIntervalEnd = estimatedTimeInfoJson.getInt("CallingWindowIntervalEnd");

        return estimatedTimeInfo;
    }
}
