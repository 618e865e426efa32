/*
 * Applies a new ETA/ETD to the pending stops that share the base stop's route, group and sequence.
 * Optionally it also shifts later pending stops by how far the departure moved. Each change is
 * saved on the stop, pushed live through TransientDataUploader, and returned as an update request
 * for the caller to send.
 */
package com.belritra.mobile1.services;

import com.belritra.mobile1.framework.Firebase.TransientDataUploader;
import com.belritra.mobile1.framework.TimeIntervalUnit;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.StopEstimatedTimeUpdateRequest;
import com.belritra.mobile1.model.data.Stop;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EtaService {

    public List<StopEstimatedTimeUpdateRequest> updateEtaEtd(IStop baseStop, Calendar eta, Calendar etd, Date updatedOn, boolean shouldCascadeSubsequentStops) {

        // The departure reference is the base stop's ETD, or its scheduled stop time when no ETD
        // is set yet. It is read before any stop is updated, because the cascade offset is
        // measured from this old value.
        Date oldLatestArrival = baseStop.getEtd();
        if (oldLatestArrival == null) {
            oldLatestArrival = baseStop.getStopTime();
        }

        List<StopEstimatedTimeUpdateRequest> stopEstimatedTimeUpdateRequests = new ArrayList<>();
        Integer stopSequence = baseStop.getSequence();
        // Every pending stop at this route, group and sequence gets the same ETA and ETD, so a
        // grouped stop moves as one.
        for (Stop stop : Stop.getPendingFor(baseStop.getRoutePKey(), baseStop.getGroupId(), stopSequence)) {
            stop.setEtaEtd(eta.getTime(), etd.getTime(), updatedOn);
            stopEstimatedTimeUpdateRequests.add(new StopEstimatedTimeUpdateRequest(stop.pKey, eta.getTime(), etd.getTime(), updatedOn));
            TransientDataUploader.getInstance().updateEta(baseStop.getRoutePKey(), stop.pKey, eta.getTime(), etd.getTime());
        }

        if (shouldCascadeSubsequentStops) {
            // The offset is the gap between the new ETD and the old reference, in milliseconds.
            // For example, an old reference of 10:00 and a new ETD of 10:15 give a gap of 900,000
            // ms, with the sign that getTimeDifference gives for this argument order.
            long latestArrivalDiff = Utility.getTimeDifference(etd.getTime(), oldLatestArrival, TimeIntervalUnit.Milliseconds);
            List<Stop> stopsToUpdate = Stop.getNextPendingFor(baseStop.getRoutePKey(), baseStop.getGroupId(), stopSequence);

            for (Stop stop : stopsToUpdate) {
                // Only stops that updateEtaEtdByInterval reports as changed produce a request and
                // a live update. The request carries the stop's recomputed ETA and ETD.
                boolean isEtaEtdUpdated = stop.updateEtaEtdByInterval(latestArrivalDiff, updatedOn);
                if (isEtaEtdUpdated) {
                    stopEstimatedTimeUpdateRequests.add(new StopEstimatedTimeUpdateRequest(stop.pKey, stop.getEta(), stop.getEtd(), updatedOn));
                    TransientDataUploader.getInstance().updateEta(baseStop.getRoutePKey(), stop.pKey, stop.getEta(), stop.getEtd());
                }
            }
        }

        return stopEstimatedTimeUpdateRequests;
    }
}
