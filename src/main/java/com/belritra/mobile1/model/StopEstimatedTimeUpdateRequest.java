/*
 * Holds a stop's key plus arrival, departure and update times. Each Date is converted once with
 * Utility.getTimestampFrom when the object is built, and all fields are final.
 */
package com.belritra.mobile1.model;

import com.belritra.mobile1.framework.Utility;

import java.util.Date;

public class StopEstimatedTimeUpdateRequest {

    public StopEstimatedTimeUpdateRequest(long pKey, Date ETA, Date ETD, Date UpdatedOn) {
        StopPKey = pKey;
        EstimatedTimeOfArrival = Utility.getTimestampFrom(ETA);
        EstimatedTimeOfDeparture = Utility.getTimestampFrom(ETD);
        this.UpdatedOn = Utility.getTimestampFrom(UpdatedOn);

    }

    public final long StopPKey;
    public final String EstimatedTimeOfArrival, EstimatedTimeOfDeparture, UpdatedOn;

}
