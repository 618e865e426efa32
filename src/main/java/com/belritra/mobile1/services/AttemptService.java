/*
 * Records a failed delivery attempt for every stop in a stop group and queues it for upload.
 * triggerAttemptFor does the local work on the caller's thread: for each stop it saves an
 * exception transaction, marks the stop attempted with the last known location and clears the
 * stop's data. It then starts a background thread that runs enqueueStopAttempt and starts the
 * RequestManager. enqueueStopAttempt first queues the group's before-attempt requests through
 * StopService, then queues one StopAttempt upload covering all stops, and finally hands the saved
 * exceptions to TransientDataUploader.
 */
package com.belritra.mobile1.services;

import android.location.Location;

import com.belritra.mobile1.framework.Firebase.TransientDataUploader;
import com.belritra.mobile1.framework.GeoLocationLocator;
import com.belritra.mobile1.framework.LogHelper;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.RequestType;
import com.belritra.mobile1.model.StopStatus;
import com.belritra.mobile1.model.data.ExceptionType;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.transactions.StopExceptionTransaction;
import com.belritra.mobile1.model.data.transactions.StopStatusTransaction;
import com.belritra.mobile1.model.data.transactions.UploadRequest;
import com.belritra.mobile1.syncadapter.RequestManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttemptService {

    public void triggerAttemptFor(IStop baseStop, ExceptionType selectedExceptionType, Date timestamp, String customText)
    {
        //capture location here
        Location lastLocation = GeoLocationLocator.getInstance().getLastKnownBestLocation();

        // The list is collected on the calling thread and captured by the background thread, so
        // the uploader receives these same saved transactions.
        List<StopExceptionTransaction> attemptExceptions = new ArrayList<>();
        for (Stop stop : baseStop.getStops()) {
            attemptExceptions.add(StopExceptionTransaction.saveAttemptException(stop, selectedExceptionType, timestamp, customText));

            LogHelper.logStopException(selectedExceptionType.description, stop.pKey);

            //mark attempted right away; the upload happens asynchronously
            StopStatusTransaction.markAttempted(stop, timestamp, lastLocation);

            stop.clearDataAfterAttemptTriggered();//clearStop object's data
        }

        // enqueue off the calling thread
        new Thread(() -> {
            enqueueStopAttempt(baseStop, selectedExceptionType, timestamp, attemptExceptions);
            RequestManager.getInstance().start();
        }, "ExceptionEnqueue").start();
    }

    /**
     * Runs after the per-stop marking in triggerAttemptFor, so getAttemptRequest can find the
     * Attempted status that markAttempted saved for each stop.
     */
    public void enqueueStopAttempt(IStop baseStop, ExceptionType selectedExceptionType, Date timestamp, List<StopExceptionTransaction> attemptExceptions) {
        List<Stop> originalSessionStops = baseStop.getStops();

        // StopService's requests are queued before the attempt request, so they come earlier in
        // the queue at equal priority and attempts.
        new StopService().enqueueBeforeAttempt(baseStop);

        String requestData = getAttemptRequest(selectedExceptionType.pKey, timestamp, originalSessionStops);
        // The attempt time in milliseconds becomes the model id, so deleteRequest for this row
        // needs that same value. The request is queued at medium priority.
        UploadRequest.buildFor(timestamp.getTime(), RequestType.StopAttempt).post().toUrl("stops/attempt").withData(requestData).andPriorityMedium().enqueue();
        Utility.logInfo("ETrack_Attempt", String.format("Queued an attempt request at stop(s): %s", baseStop.getCSVPKeys()));

        TransientDataUploader.getInstance().addExceptions(attemptExceptions);
    }

    private String getAttemptRequest(Long exceptionPKey, Date attemptDate, List<Stop> stopSession) {
        JSONArray jsonArray = new JSONArray();
        try {
            for (Stop aStopSession : stopSession) {
                // The coordinates come from the pending Attempted status. If none is found, the
                // request sends 0.0 for latitude and longitude and 0 for accuracy.
                StopStatusTransaction attemptedStopStatus = StopStatusTransaction.getPendingForStop(aStopSession.pKey, StopStatus.Attempted);
                JSONObject jsonObject = new JSONObject()
                        .put("DriverId", Settings.getInstance().getDriverId())
                        .put("ExceptionTypePKey", exceptionPKey)
                        .put("LocationId", aStopSession.getAddress().shipToId)
                        .put("Timestamp", Utility.getTimestampFrom(attemptDate))
                        .put("StopPKey", aStopSession.pKey)
                        .put("Latitude", attemptedStopStatus != null ? attemptedStopStatus.Latitude : 0.0)
                        .put("Longitude", attemptedStopStatus != null ? attemptedStopStatus.Longitude : 0.0)
                        .put("GeoAccuracy", attemptedStopStatus != null ? attemptedStopStatus.GeoAccuracy : 0)
                        .put("Token", aStopSession.pKey.toString());
                jsonArray.put(jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Any JSON failure discards the whole array, and the resulting null becomes the queued
            // request data.
            return null;
        }
        return jsonArray.toString();
    }
}
