/*
 * Handles the reply to an upload of stop attempts, whose response maps each accepted StopPKey to
 * an exception key. For each entry, handleResponse runs one database transaction that marks the
 * stop's pending Attempted status and its completed shipments processed and stores the exception
 * key. Stops that succeed are passed on to the exception and stop services, and one route is
 * flagged for refresh. The result is partial while exception transactions queued under
 * request.modelId remain. On partial success the request keeps the unreturned stops and their
 * shipments are marked failed. After processing, leftover attempts are deleted, marked failed and
 * broadcast.
 */
package com.belritra.mobile1.framework.handler;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.activeandroid.ActiveAndroid;
import com.belritra.mobile1.R;
import com.belritra.mobile1.activities.ETrackApp;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.ExceptionServiceResponse;
import com.belritra.mobile1.model.RequestType;
import com.belritra.mobile1.model.ResponseStatus;
import com.belritra.mobile1.model.StopStatus;
import com.belritra.mobile1.model.TransactionStatus;
import com.belritra.mobile1.model.data.Route;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.StopPersistentStore;
import com.belritra.mobile1.model.data.transactions.CompletedShipmentTransaction;
import com.belritra.mobile1.model.data.transactions.StopExceptionTransaction;
import com.belritra.mobile1.model.data.transactions.StopStatusTransaction;
import com.belritra.mobile1.model.data.transactions.UploadRequest;
import com.belritra.mobile1.services.ExceptionService;
import com.belritra.mobile1.services.StopService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StopAttemptResponseHandler implements IResponseHandler<ExceptionServiceResponse> {

    @Override
    public ResponseStatus handleResponse(UploadRequest request, ExceptionServiceResponse response) throws Exception {
        ArrayList<Stop> successfulStops = new ArrayList<>();
        // The route is taken from the first stop handled, so one route at most is flagged for
        // refresh.
        Long routePKey = null;
        String imageFilePath = null;
        for (Map.Entry<Long, Long> entry : response.exceptionTokens.entrySet()) {
            Long stopPKey = entry.getKey();

            // all db operations for a stop run in a single transaction
            // so as to maintain db consistency
            ActiveAndroid.beginTransaction();

            // retrieve relevant transaction & mark them processed
            try {
                StopStatusTransaction stopStatusTransaction = StopStatusTransaction.getPendingForStop(stopPKey, StopStatus.Attempted);
                stopStatusTransaction.transactionStatus = TransactionStatus.Processed;
                stopStatusTransaction.save();

                CompletedShipmentTransaction.markProcessed(Arrays.asList(stopPKey));
                // The returned transaction may be null, which the image check below allows for.
                StopExceptionTransaction transaction = StopExceptionTransaction.setExceptionPKey(request.modelId, stopPKey, entry.getValue());

                // image file should have to be retrieved for only 1 stop.
                if (imageFilePath == null && transaction != null && transaction.hasImage()) {
                    imageFilePath = transaction.getImageFilePath();
                }

                Stop stop = Stop.getByPKey(stopPKey);
                if (routePKey == null) {
                    routePKey = stop.routePKey;
                }

                successfulStops.add(stop);

                // This is the last step in the try block, so the stop commits only if every
                // earlier step succeeded.
                ActiveAndroid.setTransactionSuccessful();

            } catch (Exception e) {
                // The error is logged and swallowed, so one failing stop does not stop the others.
                Utility.logError("ETrack_Attempt", "Unable to handle response for attempt at stop : " + stopPKey.toString());
                Utility.logException("ETrack_Attempt", e);
            } finally {
                ActiveAndroid.endTransaction();
            }
        }

        // request.modelId is read as milliseconds since the epoch and passed on as the time the
        // attempt was added.
        Date addedOn = new Date(request.modelId);
        // All exception keys from the response are passed here, including those for stops whose
        // local handling rolled back.
        new ExceptionService().enqueueAfterAttempts(successfulStops, response.exceptionTokens.values(), imageFilePath);
        new StopService().enqueueAfterAttempt(successfulStops, addedOn);
        if (routePKey != null) {
            Route.setRefreshRequired(routePKey, R.string.attempt_success_message);
        }
        // Any exception transaction still queued under this modelId makes the result
        // PartialSuccess.
        return StopExceptionTransaction.hasQueuedAtTime(request.modelId) ? ResponseStatus.PartialSuccess : ResponseStatus.Success;
    }

    @Override
    public boolean canHandle(String handlerType) {
        return RequestType.StopAttempt.name().equals(handlerType);
    }

    @Override
    public void updateUploadRequestForPartialSuccess(UploadRequest request, ExceptionServiceResponse response) throws Exception {
        JSONArray requestData = new JSONArray(request.data);
        JSONArray modifiedRequestData = new JSONArray();

        for (int i = 0; i < requestData.length(); i++) {
            JSONObject requestObject = requestData.getJSONObject(i);
            Long stopPKey = requestObject.getLong("StopPKey");
            if (!response.exceptionTokens.containsKey(stopPKey)) {
                modifiedRequestData.put(requestObject);
                // Each stop the server did not accept stays in the request, and its completed
                // shipments are marked failed.
                CompletedShipmentTransaction.markFailed(stopPKey);
            }
        }

        request.data = modifiedRequestData.toString();
        request.save();
    }

    @Override
    public void updateTransactionsAfterProcessed(UploadRequest request) throws Exception {
        // get all stop exception transactions queued at the time
        List<StopExceptionTransaction> transactions = StopExceptionTransaction.getQueuedAtTime(request.modelId);
        Long routePKey = null;
        for (StopExceptionTransaction transaction : transactions) {
            // Each leftover exception transaction is deleted, and its stop is recorded as a failed
            // attempt.
            transaction.deleteAll();
            StopPersistentStore.setAttemptFailed(transaction.stopPKey);
            if (routePKey == null) {
                Stop stop = Stop.getByPKey(transaction.stopPKey);
                routePKey = stop.routePKey;
            }
        }

        // This also removes the pending Attempted status rows for this modelId.
        StopStatusTransaction.deleteFor(request.modelId, StopStatus.Attempted, TransactionStatus.Pending);

        // The route is flagged only when at least one leftover exception transaction existed, and
        // it is resolved from the first such stop.
        if (routePKey != null) {
            Route route = Route.getByPKey(routePKey);
            setAttemptFailedOnRoute(route);
            route.refreshStopGroups();
        }
    }

    @Override
    public ExceptionServiceResponse getResponse(String responseText) {
        return new ExceptionServiceResponse(responseText);
    }

    /**
     * Notifies app of error on an attempted stop.
     *
     * @param route route the attempted stop belongs to
     */
    private void setAttemptFailedOnRoute(Route route) {
        // The flag is saved before the local broadcast, so receivers of "AttemptFailed" can read
        // it from the stored route.
        route.attemptFailedForStop = true;
        route.save();
        // notify the app
        LocalBroadcastManager.getInstance(ETrackApp.getApp()).sendBroadcast(new Intent("AttemptFailed"));
    }
}
