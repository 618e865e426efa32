/*
 * Turns a driver's actions at delivery stops into upload requests queued for the server. These
 * actions cover geofence entry and exit, arrival, completion, pre-calls, ETA changes, pallets,
 * item scans and dimensions, service answers, photos and signatures. Most enqueue methods share
 * one pattern: fetch pending local transaction records, mark each Queued and save it, serialize it
 * into a JSON array, and enqueue one UploadRequest only when that array is non-empty. Work on a
 * combined stop fans out to each underlying Stop. Arrival and completion run on new threads and
 * end by starting RequestManager to send the queue. actuallyCompleteStop fixes the order:
 * completion transactions are written first and read back later by enqueueStopComplete.
 */
package com.belritra.mobile1.services;

import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;

import com.belritra.mobile1.R;
import com.belritra.mobile1.activities.ETrackApp;
import com.belritra.mobile1.framework.Analytic;
import com.belritra.mobile1.framework.AppCache;
import com.belritra.mobile1.framework.Firebase.TransientDataUploader;
import com.belritra.mobile1.framework.GeoLocationLocator;
import com.belritra.mobile1.framework.GeofenceManager;
import com.belritra.mobile1.framework.LogHelper;
import com.belritra.mobile1.framework.RouteStore;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.CombinedStop;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.PalletStatus;
import com.belritra.mobile1.model.RequestType;
import com.belritra.mobile1.model.StopEstimatedTimeUpdateRequest;
import com.belritra.mobile1.model.StopStatus;
import com.belritra.mobile1.model.TransactionStatus;
import com.belritra.mobile1.model.data.GeofenceIdStore;
import com.belritra.mobile1.model.data.Service;
import com.belritra.mobile1.model.data.ShipmentItem;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.transactions.ImageTransaction;
import com.belritra.mobile1.model.data.transactions.ItemDimensionTransaction;
import com.belritra.mobile1.model.data.transactions.ItemTrackingNumberTransaction;
import com.belritra.mobile1.model.data.transactions.StopAccessorial;
import com.belritra.mobile1.model.data.transactions.StopGeofenceTransitionsTransaction;
import com.belritra.mobile1.model.data.transactions.StopItemTransaction;
import com.belritra.mobile1.model.data.transactions.StopPalletTransaction;
import com.belritra.mobile1.model.data.transactions.StopServiceStatusTransaction;
import com.belritra.mobile1.model.data.transactions.StopStatusTransaction;
import com.belritra.mobile1.model.data.transactions.UploadRequest;
import com.belritra.mobile1.syncadapter.RequestManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.simple.JSONObject;

/**
 * Has no fields, so instances hold no state and are created freely; all shared state lives in the
 * saved transaction records and in the singletons it calls.
 */
public class StopService {

    /**
     * Records an entry only when the stop has no transition record yet, or when its record is
     * still Pending or Queued. In that second case the record must also have no entry time or the
     * stop must still be pending. Once a record has moved past Queued, further entries are
     * ignored, and a null stop does nothing.
     */
    public void geofenceEntered(IStop baseStop) {
        if (baseStop != null) {
            StopGeofenceTransitionsTransaction enterTransaction = StopGeofenceTransitionsTransaction.getForStop(baseStop.getEntityId());
            if (enterTransaction == null) {
                processStopGeofenceTransition(baseStop, true, false);
            }
            else if (enterTransaction.transactionStatus == TransactionStatus.Pending || enterTransaction.transactionStatus == TransactionStatus.Queued) {
                // A record created by an earlier exit has no entry time yet, so this entry fills
                // it in.
                if (enterTransaction.geofenceEnteredAt == null) {
                    processStopGeofenceTransition(baseStop, true, false);
                }
                else if (baseStop.isPending()) {
                    processStopGeofenceTransition(baseStop, true, false);
                }
            }
        }
    }

    /**
     * With no record yet, an exit counts as an actual exit only if the stop is no longer pending.
     * With an open record, a pending stop gets a non-actual exit, and a stop past pending gets an
     * actual exit once. Example: a completed stop whose Queued record has isActualExit false is
     * passed on with wasActualExit true, which also deregisters its geofence.
     */
    public void geofenceExited(IStop baseStop) {
        if (baseStop != null) {
            StopGeofenceTransitionsTransaction enterTransaction = StopGeofenceTransitionsTransaction.getForStop(baseStop.getEntityId());
            if (enterTransaction == null) {
                // An actual exit here removes the geofence as well, so a stop already worked is
                // not tracked further.
                processStopGeofenceTransition(baseStop, false, !baseStop.isPending());
            }
            else if (enterTransaction.transactionStatus == TransactionStatus.Pending || enterTransaction.transactionStatus == TransactionStatus.Queued) {
                if (baseStop.isPending()) {
                    processStopGeofenceTransition(baseStop, false, false);
                }
                else if (!enterTransaction.isActualExit) {
                    processStopGeofenceTransition(baseStop, false, true);
                }
            }
        }
    }

    /**
     * Handles an exit reported for a geofence id whose stops are looked up through
     * GeofenceIdStore. Slashes are stripped and the rest is parsed as a long, so "/123" becomes
     * 123. Long.valueOf throws NumberFormatException if anything other than digits and an optional
     * sign remains.
     */
    public void geofenceExitedAfterRefresh(String geofenceRequestId) {
        GeofenceIdStore idStore = GeofenceIdStore
                .getIdWithStopPKey(Long
                        .valueOf(geofenceRequestId.replace("/", "")));
        // An unknown id is logged and dropped with no geofence deregistered and no request queued.
        if(idStore == null) {
            Utility.logError(
                    "ETrack_Geofence",
                    String.format(ETrackApp.getApp().getResources()
                            .getString(R.string.geofence_request_id_stop_error),
                            geofenceRequestId));
            return;
        }
        List<Long> stopsToTransition = new ArrayList<>();
                // stopPKeys is a comma-separated list, so "12,15" marks both stop 12 and stop 15
                // as actually exited before one request is queued for them all.
                for (String requestId : idStore.stopPKeys.split(",")) {
                    stopsToTransition.add(Long.valueOf(requestId));
                    StopGeofenceTransitionsTransaction.exited(
                            Long.valueOf(requestId), true);
                }

        // Deregisters by the raw id, slashes included, which is the form the geofence was reported
        // under.
        GeofenceManager.getInstance().deregisterGeofence(
                geofenceRequestId);
        // Sends every stop from the list in a single request; stops whose records are already
        // processed are skipped inside.
        enqueueStopGeofenceTransition(stopsToTransition);
    }

    /**
     * Records the entry or exit on baseStop's own transition record, then queues transitions for
     * every stop combined with it. Only stops that still have a not-processed record add anything
     * to the request.
     */
    public void processStopGeofenceTransition(final IStop baseStop,
                                               boolean wasEntered, boolean wasActualExit) {
        if (wasEntered) {
            StopGeofenceTransitionsTransaction.entered(baseStop);
        } else {
            StopGeofenceTransitionsTransaction.exited(baseStop, wasActualExit);
            if (wasActualExit) {
                // The geofence is removed by the stop's geofencing URI string, so it stops firing
                // after an actual exit.
                GeofenceManager.getInstance().deregisterGeofence(
                        baseStop.getGeofencingUri().toString());
            }
        }
        // Combined stops share one geofence, so the request covers every stop in the group, not
        // just baseStop.
        List<Stop> stops = RouteStore.getInstance().getStopsCombinedWith(
                baseStop);
        List<Long> pkeys = new ArrayList<>();
        for (Stop stop : stops) {
            pkeys.add(stop.pKey);
        }
        enqueueStopGeofenceTransition(pkeys);
    }

    // Skip this request if none enter/exit information is found for stops
    public void enqueueStopGeofenceTransition(List<Long> stops) {
        JSONArray items = new JSONArray();
        // Defaults to now, but each record found overwrites it with its updatedOn, so the request
        // is keyed by the last found record's time. Example: records at 10:00 and 10:05 give a
        // 10:05 key.
        Date requestTimestamp = new Date();
        try {
            for (Long stopPKey : stops) {
                StopGeofenceTransitionsTransaction geofenceTransaction = StopGeofenceTransitionsTransaction
                        .getNotProcessedForStop(stopPKey);
                if (geofenceTransaction == null) {
                    continue;
                }
                requestTimestamp = geofenceTransaction.updatedOn;
                // Marking the record Queued before sending keeps a later call from picking it up
                // again through getNotProcessedForStop.
                geofenceTransaction.transactionStatus = TransactionStatus.Queued;
                geofenceTransaction.save();
                items.put(geofenceTransaction.toJson());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utility.logError("ETrack_Service", e.toString());
        }
        if (items.length() == 0) {
            return;
        }
        // Posted with high priority to stops/saveDriverTransition, with the JSON array of
        // transition records as its body.
        UploadRequest
                .buildFor(requestTimestamp.getTime(),
                        RequestType.StopGeofenceTransition).post()
                .toUrl("stops/saveDriverTransition").withData(items.toString())
                .andPriorityHigh().enqueue();
        // The log lists every stop key passed in, including stops skipped for having no record.
        JSONArray pkeys = new JSONArray();
        for (long stopPkey : stops) {
            pkeys.put(stopPkey);
        }
        Utility.logInfo(
                "ETrack_Geofence",
                String.format(
                        "Queued geofence transitions request at stop(s): %s",
                        pkeys.toString()));
    }

    /**
     * Queues one highest-priority arrive request holding each stop's pending Arrived status
     * transaction. Stops without one are skipped, and with none at all nothing is sent. It does
     * not create arrival records; they must already be pending.
     */
    public void enqueueStopArrive(List<Stop> stops) {
        JSONArray arrivals = new JSONArray();
        Date requestTimestamp = new Date();
        String arrivalCompletionMode = null;
        try {
            for (Stop stop : stops) {
                StopStatusTransaction arrivalTransaction = StopStatusTransaction
                        .getPendingForStop(stop.pKey, StopStatus.Arrived);
                if (arrivalTransaction != null) {
                    // Only the completion mode of the last record found reaches analytics, so in a
                    // combined group one mode stands for all stops.
                    arrivalCompletionMode = arrivalTransaction.arrivalCompletionMode;
                    // The request is keyed by the updatedOn of the last record found, or by now
                    // when none is found.
                    requestTimestamp = arrivalTransaction.updatedOn;
                    arrivalTransaction.transactionStatus = TransactionStatus.Queued;
                    arrivalTransaction.save();
                    arrivals.put(arrivalTransaction.toArriveJson(stop));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utility.logError("ETrack_Service", e.toString());
        }
        if (arrivals.length() != 0) {
            UploadRequest
                    .buildFor(requestTimestamp.getTime(),
                            RequestType.StopArrive).post()
                    .toUrl("stops/arrive").withData(arrivals.toString())
                    .andPriorityHighest().enqueue();
            Utility.logInfo(
                    "ETrack_StopLifecycle",
                    String.format("Queued arrive request at stop(s): %s",
                            getStopPKeyJsonFor(stops).toString()));
            // Reported once per queued batch, not once per stop.
            Analytic.setData("Action","ArrivedAtStop",arrivalCompletionMode,null);

        }
    }

    /**
     * Queues any pending arrivals first, so the arrive request enters the queue before the
     * complete request for the same stops. It then collects each stop's pending Completed
     * transaction with its pending accessorials, keyed by the caller's timestamp.
     */
    public void enqueueStopComplete(IStop baseStop, Date requestTimestamp) {
        List<Stop> stops = baseStop.getStops();
        enqueueStopArrive(stops);
        JSONArray completions = new JSONArray();
        String arrivalCompletionMode = null;
        try {

            for (Stop stop : stops) {

                StopStatusTransaction completionTransaction = StopStatusTransaction
                        .getPendingForStop(stop.pKey, StopStatus.Completed);
                // Accessorials are fetched for every stop, but they are marked Queued only where a
                // completion transaction exists. At other stops they stay pending.
                List<StopAccessorial> accessorial = StopAccessorial.getPendingForStop(stop.pKey);

                // Without a pending completion the stop is left out of the request entirely.
                if (completionTransaction != null) {
                     arrivalCompletionMode = completionTransaction.arrivalCompletionMode;
                    completionTransaction.transactionStatus = TransactionStatus.Queued;
                    completionTransaction.save();
                    completions.put(completionTransaction.toCompleteJson(
                            stop, getPendingAccessorialData( accessorial, stop)));

                    // Refreshes the cached route once for each completion queued, so a group
                    // spread over one route refreshes it several times.
                    AppCache.getInstance().refreshCacheForRoute(stop.routePKey);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utility.logError("ETrack_Service", e.toString());
        }
        if (completions.length() != 0) {
            // Logs the full completion payload, accessorials included, to logcat before
            // enqueueing.
            Log.i("Accessorial Json", "" + completions);
            UploadRequest
                    .buildFor(requestTimestamp.getTime(),
                            RequestType.StopComplete).post()
                    .toUrl("stops/complete").withData(completions.toString())
                    .andPriorityHighest().enqueue();
            Utility.logInfo(
                    "ETrack_StopLifecycle",
                    String.format(
                            "Queued stop completion request at stop(s): %s",
                            getStopPKeyJsonFor(stops).toString()));
            Analytic.setData("Action","StopCompleted",arrivalCompletionMode,null);
        }
    }




    /**
     * Marks each accessorial Queued and saves it before serializing it, so a record is Queued even
     * if its own toAccessorialJson throws. A JSONException ends the loop without logging and
     * returns the entries gathered so far. An empty list gives an empty array.
     */
    public JSONArray getPendingAccessorialData( List<StopAccessorial> stopAccessorial, Stop stop) {
        JSONArray stop_accessorial = new JSONArray();
            try {
                for (StopAccessorial stopAccessorialData : stopAccessorial) {
                    stopAccessorialData.transactionStatus = TransactionStatus.Queued;
                    stopAccessorialData.save();
                    stop_accessorial.put(stopAccessorialData.toAccessorialJson());
                }}
            catch (JSONException e) {
                e.printStackTrace();
            }
        return stop_accessorial;
    }


    /**
     * Runs the arrival on a new thread and keeps no handle to it, so callers cannot wait for it or
     * learn whether it succeeded.
     */
    public void arriveAtStop(final IStop baseStop) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                StopService.this.actuallyArriveAtStop(baseStop);
            }
        }).start();
    }

    /**
     * Runs completion on a new thread with the same arguments; the caller returns before any
     * transaction is written.
     */
    public void completeStop(final IStop baseStop, final String proofOfDelivery,
                             final String podComment, final String arrivalCompletionMode, final int surveyCallTypeId) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                StopService.this.actuallyCompleteStop(baseStop, proofOfDelivery,
                        podComment, arrivalCompletionMode, surveyCallTypeId);
            }
        }).start();
    }

    /**
     * Resolves the combined group, queues arrivals, and queues reasons for being outside the
     * service window. It then starts RequestManager so the queue is sent.
     */
    public void actuallyArriveAtStop(IStop baseStop) {
        List<Stop> stops = RouteStore.getInstance().getStopsCombinedWith(
                baseStop);
        enqueueStopArrive(stops);
        new ExceptionService().enqueueOutsideServiceWindowReasons(stops);
        RequestManager.getInstance().start();
    }

    /**
     * Writes a completion transaction for each stop, then queues all data collected at the stop,
     * then the completion, then the signature and departure times, and finally starts sending. The
     * complete calls must come before enqueueStopComplete, which only reads pending Completed
     * transactions.
     */
    public void actuallyCompleteStop(IStop baseStop, String proofOfDelivery,
                                        String podComment, String arrivalCompletionMode, int surveyCallTypeId) {
        // One timestamp is shared by every completion record and by the notes, exceptions,
        // checklist, service and item-status requests, so they carry the same request id.
        Date requestTimestamp = new Date();

        // The same last known location is stored on every stop in the group.
        Location arrivalLocation = GeoLocationLocator.getInstance()
                .getLastKnownBestLocation();

        List<Stop> stops = baseStop.getStops();
        for (Stop stop : stops) {

            StopStatusTransaction.complete(stop, requestTimestamp,
                    proofOfDelivery, podComment, arrivalCompletionMode,
                    arrivalLocation, surveyCallTypeId);
            LogHelper.logStopComplete(stop.pKey);
        }
        // Pallet requests are queued only for stops that can have pallets; otherwise pending
        // pallet transactions are left as they are.
        if (baseStop.canHavePallets()) {
            enqueuePallets(stops);
        }
        new NoteService().enqueueNotes(stops, requestTimestamp);
        new ExceptionService().enqueueForComplete(baseStop, requestTimestamp);
        new ChecklistService().enqueueResponses(baseStop, requestTimestamp);
        enqueueServiceResponses(stops, requestTimestamp);
        enqueueStopImages(stops);
        enqueueBarCodes(stops);
        enqueueItemDimensions(stops);
        enqueueItemStatus(baseStop, requestTimestamp);
        // Queued after the item scans and dimensions, so those requests are already in the queue
        // when the completion request joins it.
        enqueueStopComplete(baseStop, requestTimestamp);
        enqueueCustomerSignature(stops);
        // Departure times are passed for the whole group under the base stop's route key.
        TransientDataUploader.getInstance().addActualDepartureTime(
                baseStop.getRoutePKey(), stops);
        RequestManager.getInstance().start();
    }

    /**
     * Builds one entry per stop with pending dimension records, holding all its rows plus the
     * driver, location and stop keys. Each row is marked Queued as it is added. Stops with no
     * pending rows are skipped, and nothing is sent when no stop has any.
     */
    @SuppressWarnings("unchecked")
    private void enqueueItemDimensions(List<Stop> allStops) {
        org.json.simple.JSONArray array = new org.json.simple.JSONArray();
        for (Stop stop : allStops) {
            List<ItemDimensionTransaction> dimensions = ItemDimensionTransaction
                    .getPendingForStop(stop.pKey);
            if (dimensions.size() == 0) {
                continue;
            }
            org.json.simple.JSONArray allItemDimensionData = new org.json.simple.JSONArray();
            for (ItemDimensionTransaction dimension : dimensions) {
                JSONObject itemData = new JSONObject();
                itemData.put("AddedOn",
                        Utility.getTimestampFrom(dimension.addedOn));
                itemData.put("ItemPKey", dimension.itemPKey);
                itemData.put("Length", dimension.length);
                itemData.put("Width", dimension.width);
                itemData.put("Height", dimension.height);
                itemData.put("Weight", dimension.weight);
                allItemDimensionData.add(itemData);
                dimension.transactionStatus = TransactionStatus.Queued;
                dimension.save();
                Utility.logInfo(
                        "ETrack_StopLifecycle",
                        String.format(
                                "Queued item dimensions - L * W * H: %s, Weight: '%d' for item %d at stop %d",
                                dimension.getLWHString(), dimension.weight,
                                dimension.itemPKey, dimension.stopPKey));
            }
            if (allItemDimensionData.size() == 0) {
                continue;
            }
            JSONObject stopData = new JSONObject();
            stopData.put("AllItemDimensionData", allItemDimensionData);
            stopData.put("DriverId", Settings.getInstance().getDriverId());
            stopData.put("LocationId", stop.locationId);
            stopData.put("StopPKey", stop.pKey);
            array.add(stopData);
        }
        if (array.size() == 0) {
            return;
        }
        // Unlike most requests here, this one is built without a timestamp key.
        UploadRequest.buildFor(RequestType.ShipmentItemDimensions).post()
                .toUrl("items/updateItemDimension").withData(array.toString())
                .andPriorityHigh().enqueue();
    }

    /**
     * Wraps each stop's pending item scans into one stop entry and sends them all in a single
     * medium-priority request. Every scan gets the request timestamp's milliseconds as requestId,
     * which ties the saved record to that upload.
     */
    private void enqueueItemStatus(IStop baseStop, Date requestTimestamp) {
        JSONArray stops = new JSONArray();
        try {
            List<Stop> allStops = baseStop.getStops();
            for (Stop stop : allStops) {
                List<StopItemTransaction> itemTransactions = StopItemTransaction
                        .getPendingForStop(stop.pKey);
                if (itemTransactions.size() == 0) {
                    continue;
                }
                JSONArray items = new JSONArray();
                for (StopItemTransaction itemTransaction : itemTransactions) {
                    // The scan is serialized before requestId and status change, so the JSON holds
                    // its values from before queueing.
                    items.put(itemTransaction.toJson());
                    itemTransaction.requestId = requestTimestamp.getTime();
                    itemTransaction.transactionStatus = TransactionStatus.Queued;
                    itemTransaction.save();
                    Utility.logInfo(
                            "ETrack_StopLifecycle",
                            String.format("Queued scan for item %d at stop %d",
                                    itemTransaction.shipmentItemPKey,
                                    itemTransaction.stopPKey));
                }
                if (items.length() == 0) {
                    continue;
                }
                stops.put(StopItemTransaction.toStopJson(stop, items));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utility.logError("ETrack_Service", e.toString());
        }
        if (stops.length() != 0) {
            UploadRequest
                    .buildFor(requestTimestamp.getTime(),
                            RequestType.ItemStatus).post()
                    .toUrl("items/status").withData(stops.toString())
                    .andPriorityMedium().enqueue();
        }
    }

    /**
     * Serializes each ETA change into StopPKey, arrival, departure and UpdatedOn fields and queues
     * them together. No empty check is made, so an empty list still queues a request whose body is
     * []. A JSONException from any put means nothing is queued.
     */
    public void enqueueEtaUpdateRequests(
            List<StopEstimatedTimeUpdateRequest> etaUpdateRequests,
            Date requestTimestamp) {
        try {
            JSONArray etas = new JSONArray();
            for (StopEstimatedTimeUpdateRequest request : etaUpdateRequests) {
                etas.put(new org.json.JSONObject()
                        .put("StopPKey", request.StopPKey)
                        .put("EstimatedTimeOfArrival",
                                request.EstimatedTimeOfArrival)
                        .put("EstimatedTimeOfDeparture",
                                request.EstimatedTimeOfDeparture)
                        .put("UpdatedOn", request.UpdatedOn));
            }

            UploadRequest
                    .buildFor(requestTimestamp.getTime(),
                            RequestType.StopEtaUpdate).post()
                    .toUrl("stops/estimatedTimes").withData(etas.toString())
                    .andPriorityHigh().enqueue();
            Utility.logInfo(
                    "ETrack_StopEtaUpdate",
                    String.format("Queued Eta update for %d stops",
                            etaUpdateRequests.size()));
        } catch (JSONException e) {
            e.printStackTrace();
            Utility.logError("ETrack_Service", e.toString());
        }

    }

    /**
     * Creates the pre-call transaction first, then picks the stop whose calling window applies. A
     * single stop uses its own window. A combined stop is fetched again from RouteStore by group
     * id and route key, and the stop it chose for the calling window is used. Every stop in the
     * group is sent with that same window.
     */
    @SuppressWarnings("unchecked")
    public void enqueueEtaPreCall(IStop baseStop) {
        String url = "stops/precall";
        baseStop.createPreCallTransaction();
        Stop stopForCallingWindow;
        if (baseStop.isCombinedStop() == false)
            stopForCallingWindow = (Stop) baseStop;
        else {
            IStop stop = RouteStore.getInstance().getStop(
                    baseStop.getGroupId(), baseStop.getRoutePKey());
            stopForCallingWindow = ((CombinedStop) stop)
                    .getStopChosenForCallingWindow();
        }
        org.json.simple.JSONArray jsonArray = new org.json.simple.JSONArray();
        for (Stop stop : baseStop.getStops()) {
            JSONObject data = new JSONObject();
            data.put("DriverId", Settings.getInstance().getDriverId());
            data.put("StopPKey", stop.pKey);
            data.put("CallingWindowIntervalEnd", stopForCallingWindow
                    .getEstimatedTimeInfo().callingWindowIntervalEnd);
            data.put("CallingWindowIntervalStart", stopForCallingWindow
                    .getEstimatedTimeInfo().callingWindowIntervalStart);
            jsonArray.add(data);
        }
        try {
            // Keyed by the stop's tag rather than a timestamp; only this enqueue step is inside
            // the try, not the JSON building above.
            UploadRequest.buildFor(baseStop.getTag(), RequestType.StopEtaPreCall)
                    .post().withData(jsonArray.toString()).toUrl(url)
                    .andPriorityHigh().enqueue();
            Utility.logInfo(
                    "ETrack_InitiatePreCall",
                    String.format("Precall initiated for stop %s",
                            baseStop.getCSVPKeys()));
        } catch (Exception e) {
            e.printStackTrace();
            Utility.logError("ETrack_Service", e.toString());
        }
    }

    @SuppressWarnings("unchecked")
    public void enqueueEtaManualPreCall(Stop stop, Date requestTime) {
        // The manual pre-call transaction is created before the request is built, so it exists
        // even if queueing fails.
        stop.createManualPreCallTransaction(requestTime);
        try {
            String url = "stops/manualPrecall";
            // Sends a single JSON object, not an array, carrying the contact name and requestTime
            // as CreatedOn.
            JSONObject data = new JSONObject();
            data.put("StopPKey", stop.pKey);
            data.put("DriverId", Settings.getInstance().getDriverId());
            data.put("CustomerName", stop.getContactName());
            data.put("CreatedOn", Utility.getTimestampFrom(requestTime));
            UploadRequest.buildFor(RequestType.StopEtaPreCall).post()
                    .withData(data.toString()).toUrl(url).andPriorityMedium()
                    .enqueue();
            Utility.logInfo(
                    "ETrack_InitiateManualPreCall",
                    String.format("Manual Precall initiated for stop %s",
                            stop.getCSVPKeys()));
        } catch (Exception e) {
            e.printStackTrace();
            Utility.logError("ETrack_Service", e.toString());
        }
    }

    /**
     * The signature comes only from the first stop, so a combined group sends one image whose
     * StopPKey is the array of all the group's keys. An empty list throws
     * IndexOutOfBoundsException. A stop without a signature image queues nothing.
     */
    private void enqueueCustomerSignature(List<Stop> stops) {
        org.json.JSONObject json = null;
        JSONArray stopPKeys = getStopPKeyJsonFor(stops);
        try {
            Bitmap image = stops.get(0).getCustomerSignatureImage();
            if (image == null) {
                return;
            }
            // Signatures are encoded as PNG, while shipment photos below are encoded as JPEG.
            json = new org.json.JSONObject()
                    .put("AddedOn", Utility.getCurrentTimestamp())
                    .put("DriverId", Settings.getInstance().getDriverId())
                    .put("ImageData",
                            ImageService.convertImage(image,
                                    Bitmap.CompressFormat.PNG))
                    .put("LocationId", stops.get(0).locationId)
                    .put("StopPKey", stopPKeys);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        enqueueImage(json, RequestType.CustomerSignatureImage,
                "stops/customer/signature",
                stops.get(0).getCustomerSignatureImageFileName());
        Utility.logInfo(
                "ETrack_StopLifecycle",
                String.format("Queued customer signature at stop %s",
                        stopPKeys.toString()));
    }

    private JSONArray getStopPKeyJsonFor(List<Stop> stops) {
        JSONArray array = new JSONArray();
        for (Stop stop : stops) {
            array.put(stop.pKey);
        }
        return array;
    }

    /**
     * For every type other than ShipmentPhoto, a new ImageTransaction is created from the file
     * name and the current time. Shipment photos instead reuse the record already stored for their
     * path, and are not queued when no such record exists. The request is keyed by the transaction
     * id and sent at low priority.
     */
    private void enqueueImage(org.json.JSONObject json,
                                          RequestType requestType, String url, String imageFileName) {
        ImageTransaction imageTransaction;
        if (requestType != RequestType.ShipmentPhoto) {
            imageTransaction = new ImageTransaction(imageFileName, new Date());
            imageTransaction.save();
        } else {
            imageTransaction = ImageTransaction.getByPath(imageFileName);
        }
        if (imageTransaction != null) {
            UploadRequest.buildFor(imageTransaction.getId(), requestType)
                    .post().toUrl(url).withData(json.toString())
                    .andPriorityLow().enqueue();
        }
    }

    /**
     * Serializes tracking-number records in list order, each with the current driver id, the item
     * key, its AddedOn timestamp and the tracking number.
     */
    @SuppressWarnings("unchecked")
    private org.json.simple.JSONArray getItemTransactionJsonFor(
            List<ItemTrackingNumberTransaction> itemTransactions) {
        org.json.simple.JSONArray items = new org.json.simple.JSONArray();
        JSONObject json;
        for (ItemTrackingNumberTransaction itemTransaction : itemTransactions) {
            json = new JSONObject();
            json.put("DriverId", Settings.getInstance().getDriverId());
            json.put("ItemPKey", itemTransaction.shipmentItemPKey);
            json.put("AddedOn",
                    Utility.getTimestampFrom(itemTransaction.addedOn));
            json.put("TrackingNumber", itemTransaction.trackingNumber);
            items.add(json);
        }
        return items;
    }

    /**
     * Gathers pending tracking-number records from every stop's shipment, marks each Queued, and
     * sends them all in one high-priority request. It is keyed by Long.MIN_VALUE instead of a
     * timestamp. Nothing is sent when no stop has pending records.
     */
    public void enqueueBarCodes(List<Stop> stops) {
        List<ItemTrackingNumberTransaction> allPendingData = new ArrayList<>();
        for (Stop stop : stops) {
            List<ItemTrackingNumberTransaction> its = stop.getShipment()
                    .getPendingItemTransactions();
            if (its.size() == 0) {
                continue;
            }
            for (ItemTrackingNumberTransaction it : its) {
                it.transactionStatus = TransactionStatus.Queued;
                it.save();
            }
            allPendingData.addAll(its);
        }
        if (allPendingData.size() == 0) {
            return;
        }
        UploadRequest
                .buildFor(Long.MIN_VALUE, RequestType.UpdateItemTrackingNumbers)
                .post()
                .toUrl(String.format("items/trackingNumber"))
                .withData(getItemTransactionJsonFor(allPendingData).toString())
                .andPriorityHigh().enqueue();
    }

    /**
     * For each stop, sealed pallets are queued before unpacked ones; each kind gets its own
     * request keyed by the stop's pKey.
     */
    private void enqueuePallets(List<Stop> stops) {
        for (Stop stop : stops) {
            enqueueCreatePalletAtStop(stop);
            enqueueUnpackPalletAtStop(stop);
        }
    }

    /**
     * Sends the stop's pending Sealed pallet records to the stop-specific create URL, for example
     * stops/42/pallets/create for stop 42.
     */
    private void enqueueCreatePalletAtStop(Stop stop) {
        List<StopPalletTransaction> palletTransactions = StopPalletTransaction
                .getPendingFor(stop.pKey, PalletStatus.Sealed);
        if (palletTransactions.size() == 0) {
            return;
        }
        JSONArray pallets = new JSONArray();
        for (StopPalletTransaction palletTransaction : palletTransactions) {
            pallets.put(getPalletJsonObject(palletTransaction, stop));
            palletTransaction.transactionStatus = TransactionStatus.Queued;
            palletTransaction.save();
        }
        UploadRequest.buildFor(stop.pKey, RequestType.CreatePallet).post()
                .toUrl(String.format("stops/%s/pallets/create", stop.pKey))
                .withData(pallets.toString()).andPriorityHigh().enqueue();
    }

    /**
     * Same as the create path but for UnPacked records, sent to stops/42/pallets/unpack for stop
     * 42.
     */
    private void enqueueUnpackPalletAtStop(Stop stop) {
        List<StopPalletTransaction> palletTransactions = StopPalletTransaction
                .getPendingFor(stop.pKey, PalletStatus.UnPacked);
        if (palletTransactions.size() == 0) {
            return;
        }
        JSONArray pallets = new JSONArray();
        for (StopPalletTransaction palletTransaction : palletTransactions) {
            pallets.put(getPalletJsonObject(palletTransaction, stop));
            palletTransaction.transactionStatus = TransactionStatus.Queued;
            palletTransaction.save();
        }
        UploadRequest.buildFor(stop.pKey, RequestType.UnpackPallet).post()
                .toUrl(String.format("stops/%s/pallets/unpack", stop.pKey))
                .withData(pallets.toString()).andPriorityHigh().enqueue();
    }

    /**
     * Uses the address shipToId as LocationId, not stop.locationId as other requests do. A
     * JSONException returns the object with only the fields put before the failure.
     */
    private org.json.JSONObject getPalletJsonObject(
            StopPalletTransaction palletTransaction, Stop stop) {
        org.json.JSONObject json = new org.json.JSONObject();
        try {
            json.put("DriverId", Settings.getInstance().getDriverId())
                    .put("ItemPKeys", getItemPKeyJsonFor(stop, palletTransaction))
                    .put("LocationId", stop.getAddress().shipToId)
                    .put("PalletId", palletTransaction.palletId)
                    .put("Timestamp",
                            Utility.getTimestampFrom(palletTransaction.addedOn));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private JSONArray getItemPKeyJsonFor(Stop stop,
                                         StopPalletTransaction palletTransaction) {

        // Lists the items at this stop currently assigned to the pallet id, so the item keys
        // reflect the stop's state at queue time.
        List<ShipmentItem> itemsInPallet = stop.getItemsInPallet(palletTransaction.palletId);

        JSONArray itemPKeysJsonArray = new JSONArray();
        for (ShipmentItem shipmentItem : itemsInPallet) {
            itemPKeysJsonArray.put(shipmentItem.pKey);
        }
        return itemPKeysJsonArray;
    }

    /**
     * If the stop can be un-arrived, an arrival is started on a new thread first. The service
     * record is then stamped and saved, but not queued; service answers are sent when the stop is
     * completed.
     */
    public void performService(IStop stop, StopServiceStatusTransaction serviceTransaction) {
        if (stop.canUnArrive()) {
            arriveAtStop(stop);
        }
        serviceTransaction.performedAt = new Date();
        serviceTransaction.save();
        LogHelper.logServicePerformed(stop.getEntityId(), serviceTransaction);
    }

    @SuppressWarnings("unchecked")
    public org.json.simple.JSONArray getJsonArrayForStopServices(List<StopServiceStatusTransaction> stopServicesForSegment) {

        org.json.simple.JSONArray jsonArray = new org.json.simple.JSONArray();

        for (StopServiceStatusTransaction stopServiceStatus : stopServicesForSegment) {
            jsonArray.add(getJsonObjectForStopServiceStatusTransaction(stopServiceStatus));
        }

        return jsonArray;
    }

    @SuppressWarnings("unchecked")
    private JSONObject getJsonObjectForStopServiceStatusTransaction(StopServiceStatusTransaction stopServiceStatus) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("DriverId", Settings.getInstance().getDriverId());
        jsonObject.put("IsDone", stopServiceStatus.markedAsDone);
        jsonObject.put("ServicePKey", stopServiceStatus.servicePKey);
        jsonObject.put("StopPKey", stopServiceStatus.stopPKey);
        jsonObject.put("Token", stopServiceStatus.getId());
        jsonObject.put("SegmentAssociationPkey", stopServiceStatus.segmentAssociationPKey);
        jsonObject.put("TimeStamp", Utility.getTimestampFrom(stopServiceStatus.performedAt));
        return jsonObject;
    }


    /**
     * Before an attempt, pending arrivals and item dimensions for the attempt's stops are queued.
     */
    public void enqueueBeforeAttempt(IStop attemptStop) {
        enqueueStopArrive(attemptStop.getStops());
        enqueueItemDimensions(attemptStop.getStops());
    }

    /**
     * After an attempt, only notes and shipment photos are queued, and only for the stops that
     * succeeded.
     */
    public void enqueueAfterAttempt(ArrayList<Stop> successfulStops, Date requestTimestamp) {
        new NoteService().enqueueNotes(successfulStops, requestTimestamp);
        enqueueStopImages(successfulStops);

    }

    /**
     * Looks up the answer for each service at each stop and stamps it with the request timestamp's
     * milliseconds as requestId. All answers are sent in one high-priority request. Services
     * without an answer are logged and skipped, and nothing is sent when no answer is found.
     */
    @SuppressWarnings("unchecked")
    private void enqueueServiceResponses(List<Stop> stops, Date requestTimestamp) {

        org.json.simple.JSONArray allStopServices = new org.json.simple.JSONArray();
        for (Stop stop : stops) {
            List<Service> stopServices = stop.getServices();
            StopServiceStatusTransaction stopServiceStatusTransaction;

            for (Service service : stopServices) {
                stopServiceStatusTransaction = StopServiceStatusTransaction.getTransaction(service);
                if (stopServiceStatusTransaction == null) {
                    Utility.logError("ETrack_Service",
                            String.format("service response not found for stop %d. Usually service must be marked YES/NO",
                                    stop.pKey));
                    continue;
                }
                stopServiceStatusTransaction.requestId = requestTimestamp.getTime();
                // Only requestId is changed here; the record's transaction status is left as it
                // was.
                stopServiceStatusTransaction.save();
                JSONObject stopServiceJson = getJsonObjectForStopServiceStatusTransaction(stopServiceStatusTransaction);
                allStopServices.add(stopServiceJson);
            }
            Utility.logInfo(
                    "ETrack_ServiceResponse",
                    String.format("Queued service response for stop %s", stop.pKey));
        }
        if (allStopServices.size() < 1) {
            return;
        }
        Utility.logInfo("ETrack_ServiceResponse",
                String.format("Service Response queued = %s", allStopServices.toString()));
        UploadRequest
                .buildFor(requestTimestamp.getTime(),
                        RequestType.ServiceResponse).post()
                .toUrl("stops/serviceResponse").withData(allStopServices.toString())
                .andPriorityHigh().enqueue();
    }

    /**
     * Queues every file in each stop's shipment photo directory as its own low-priority request.
     * The image type comes from the photo's stored transaction, or -1 when none exists. The photo
     * is encoded as JPEG and sent to the stop-specific images URL.
     */
    public void enqueueStopImages(List<Stop> stops) {
        for (Stop stop : stops) {
            String shipmentPhotoDir = Utility.Storage
                    .getShipmentPhotosDirectory(String.valueOf(stop.pKey));
            ArrayList<String> imagePaths = Utility.Storage
                    .getFilesAtPath(shipmentPhotoDir);
            for (String photoPath : imagePaths) {
                ImageTransaction photo = ImageTransaction.getByPath(photoPath);
                int imageTypeForUpload = -1;
                if (photo != null) {
                    imageTypeForUpload = photo.getExtraAsImageTypePkey();
                }
                org.json.JSONObject json = null;
                try {
                    json = new org.json.JSONObject()
                            .put("AddedOn", Utility.getCurrentTimestamp())
                            .put("DriverId", Settings.getInstance().getDriverId())
                            .put("ImageData",
                                    ImageService.convertImage(photoPath,
                                            Bitmap.CompressFormat.JPEG))
                            .put("ImageTypePkey", imageTypeForUpload)
                            .put("StopPKey", stop.pKey);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Shipment photos take the path-lookup branch in enqueueImage, so a photo with no
                // stored transaction is not queued.
                enqueueImage(json, RequestType.ShipmentPhoto,
                        String.format("stops/%s/images", stop.pKey), photoPath);
                Utility.logInfo(
                        "ETrack_ShipmentPhoto",
                        String.format("Queued shipment photo for stop %s",
                                stop.pKey));
            }
        }
    }
}
