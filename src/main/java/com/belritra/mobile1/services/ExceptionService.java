/*
 * Turns locally saved stop exceptions, item conditions and their images into queued upload
 * requests. Each path builds a JSON body, marks the records TransactionStatus.Queued and saves
 * them, then hands the body to UploadRequest with a URL and a priority. Stop exceptions are also
 * pushed through TransientDataUploader. enqueueForComplete runs the completion sequence:
 * outside-service-window reasons first, then accepted item conditions, then rejected ones sent as
 * returns. Condition images are queued on their own, driven by a map from each condition's local
 * id to its condition key.
 */
package com.belritra.mobile1.services;

import android.graphics.Bitmap;

import com.belritra.mobile1.framework.Firebase.TransientDataUploader;
import com.belritra.mobile1.framework.LogHelper;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.RequestType;
import com.belritra.mobile1.model.TransactionStatus;
import com.belritra.mobile1.model.data.ConditionLocationCode;
import com.belritra.mobile1.model.data.ExceptionType;
import com.belritra.mobile1.model.data.ShipmentItemConditionSet;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.transactions.ImageTransaction;
import com.belritra.mobile1.model.data.transactions.ShipmentItemConditionImageTransaction;
import com.belritra.mobile1.model.data.transactions.ShipmentItemConditionTransaction;
import com.belritra.mobile1.model.data.transactions.StopExceptionTransaction;
import com.belritra.mobile1.model.data.transactions.UploadRequest;
import com.belritra.mobile1.syncadapter.RequestManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExceptionService {

    /**
     * Saves one exception per stop from baseStop.getStops() on the calling thread. Queueing and
     * the RequestManager start then run on a thread named "ExceptionEnqueue", so the caller can
     * return before the request is queued. The list and the date are final so the Runnable can
     * capture them.
     */
    public void saveAndEnqueueExceptionsFor(IStop baseStop, final ExceptionType exceptionType, final Date addedOn, String imageFilePath) {

        final List<StopExceptionTransaction> exceptions = new ArrayList<>();
        for (Stop stop : baseStop.getStops()) {
            exceptions.add(StopExceptionTransaction.saveException(stop, exceptionType, addedOn, imageFilePath));
            LogHelper.logStopException(exceptionType.description, stop.pKey);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                enqueueStopExceptions(exceptions, addedOn);
                // RequestManager is started only after enqueueStopExceptions has added this batch
                // to the queue.
                RequestManager.getInstance().start();
            }
        }, "ExceptionEnqueue").start();
    }

    /**
     * Gathers the unprocessed exceptions of every stop into one batch. Passing a null date makes
     * the request key come from the first exception's addedOn.
     */
    public void enqueueOutsideServiceWindowReasons(List<Stop> stopsBeingDelivered) {

        ArrayList<StopExceptionTransaction> exceptions = new ArrayList<>();
        for (Stop stop : stopsBeingDelivered) {
            exceptions.addAll(StopExceptionTransaction.getUnprocessedExceptions(stop));
        }

        enqueueStopExceptions(exceptions, null);
    }

    /**
     * An empty list returns before any request is built. Otherwise all exceptions go in one POST
     * to exceptions/ at high priority, keyed by the given date in milliseconds or, when that is
     * null, by the first exception's addedOn.
     */
    public void enqueueStopExceptions(List<StopExceptionTransaction> exceptions, Date addedOn) {
        if (exceptions.size() == 0) {
            return;
        }

        UploadRequest.buildFor((addedOn != null ? addedOn : exceptions.get(0).addedOn).getTime(), RequestType.StopException).post()
                .toUrl("exceptions/")
                .withData(getJSONDataForStopExceptions(exceptions).toString())
                .andPriorityHigh()
                .enqueue();

        // TransientDataUploader gets the whole list, including any exception that
        // getJSONDataForStopExceptions skipped.
        TransientDataUploader.getInstance().addExceptions(exceptions);
    }

    /**
     * The body holds the current timestamp, the driver id, a JSON array of the exception keys and
     * the JPEG-encoded image. enqueueImage keys the request by a new ImageTransaction and sends it
     * at low priority.
     */
    public void enqueueExceptionImage(String imageFilePath, Collection<Long> pKeys) {
        JSONObject data = null;
        JSONArray pKeysJSON = new JSONArray();
        for (Long pKey : pKeys) {
            pKeysJSON.put(pKey);
        }

        try {
            data = new JSONObject()
                    .put("AddedOn", Utility.getTimestampFrom(new Date()))
                    .put("DriverId", Settings.getInstance().getDriverId())
                    .put("ExceptionPKeys", pKeysJSON)
                    .put("ImageData", ImageService.convertImage(imageFilePath, Bitmap.CompressFormat.JPEG));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        enqueueImage(data, RequestType.StopExceptionImage, "exceptions/images", imageFilePath);
        Utility.logInfo("ETrack_StopLifecycle", String.format("Queued stop exception image for exceptions %s", pKeys));
    }

    /**
     * Builds a single array of accepted conditions across all stops. Each condition is marked
     * Queued and saved as soon as it is added to the array.
     */
    private void enqueueAcceptedItemConditions(List<Stop> stops) {

        // Gather all the item conditions for all the stops first
        org.json.simple.JSONArray itemConditions = new org.json.simple.JSONArray();
        for (Stop stop : stops) {
            List<ShipmentItemConditionTransaction> unresolvedConditions = getAcceptedUnprocessedItemConditions(stop);
            if (unresolvedConditions.size() == 0) {
                continue;
            }

            for (ShipmentItemConditionTransaction itemCondition : unresolvedConditions) {
                org.json.simple.JSONObject condition = new org.json.simple.JSONObject();
                condition.put("AddedOn", Utility.getTimestampFrom(itemCondition.addedOn));
                condition.put("DriverId", Settings.getInstance().getDriverId());
                condition.put("ExceptionTypePKey", itemCondition.exceptionTypePKey);
                condition.put("ItemPKey", itemCondition.shipmentItemPKey);
                condition.put("LocationCodes", getLocationSetsJsonFor(itemCondition));
                condition.put("LocationId", itemCondition.locationId);
                condition.put("Quantity", itemCondition.getShipmentItem().quantity);
                // Token is the condition's local id as a string; enqueueItemConditionImage looks
                // conditions up by id through getById.
                condition.put("Token", itemCondition.getId().toString());

                itemConditions.add(condition);

                itemCondition.transactionStatus = TransactionStatus.Queued;
                itemCondition.save();

                Utility.logInfo("ETrack_StopLifecycle", String.format("Queued item condition '%s' for item %d at stop %d", itemCondition.getExceptionType().description, itemCondition.shipmentItemPKey, stop.pKey));
            }
        }

        // When no stop has an accepted unprocessed condition, no request is queued.
        if (itemConditions.size() == 0) {
            return;
        }

        // Long.MIN_VALUE is passed as the key, so this request does not depend on any stop, date
        // or record id.
        UploadRequest.buildFor(Long.MIN_VALUE, RequestType.ShipmentItemConditions).post()
                .toUrl("items/conditions")
                .withData(itemConditions.toString())
                .andPriorityHigh()
                .enqueue();
    }

    /**
     * Rejected conditions are sent as returns to stops/return at top priority. All entries share
     * the given timestamp, and the request is keyed by the first stop's route key.
     */
    private void enqueueRejectedItemConditions(List<Stop> stops, Date timestamp) {

        if (stops.size() == 0) {
            return;
        }

        // Rejected item conditions are sent as returns, one entry per stop
        org.json.simple.JSONArray itemsRejected = new org.json.simple.JSONArray();
        for (Stop stop : stops) {
            List<ShipmentItemConditionTransaction> unprocessedItemConditions = getRejectedUnprocessedItemConditions(stop);
            if (unprocessedItemConditions.size() == 0) {
                continue;
            }

            // Conditions are marked Queued before their JSON is built, so a later call will not
            // pick them up again as unprocessed.
            for (ShipmentItemConditionTransaction itemCondition : unprocessedItemConditions) {
                itemCondition.transactionStatus = TransactionStatus.Queued;
                itemCondition.save();
            }

            org.json.simple.JSONObject returns = new org.json.simple.JSONObject();
            returns.put("DriverId", Settings.getInstance().getDriverId());
            returns.put("Items", getRejectedItemJsonFor(unprocessedItemConditions));
            returns.put("LocationId", stop.locationId);
            returns.put("StopPKey", stop.pKey);
            returns.put("Timestamp", Utility.getTimestampFrom(timestamp));

            itemsRejected.add(returns);

            Utility.logInfo("ETrack_StopLifecycle", String.format("Logging returns for %d at stop %d", unprocessedItemConditions.size(), stop.pKey));
        }

        // Stops without rejected conditions add no entry, so a list with only such stops queues
        // nothing.
        if (itemsRejected.size() == 0) {
            return;
        }

        UploadRequest.buildFor(stops.get(0).getRoutePKey(), RequestType.RejectedShipmentItems).post()
                .toUrl("stops/return")
                .withData(itemsRejected.toString())
                .andPriorityTop()
                .enqueue();
    }

    /**
     * Queues the images of each condition, passing that condition's key from the map.
     */
    public void enqueueItemConditionImageFor(HashMap<Long, Long> tokenPKeyMap) {
        Set<Long> tokens = tokenPKeyMap.keySet();
        for (Long token : tokens) {

            enqueueItemConditionImage(token, tokenPKeyMap.get(token));
        }
    }

    /**
     * Returns without queueing when no condition matches the id or the condition has no image.
     * Otherwise each image gets its own low-priority request to
     * items/{itemPKey}/conditions/{conditionPKey}/images, keyed by the image id.
     */
    public void enqueueItemConditionImage(Long conditionToken, Long conditionPKey) {

        ShipmentItemConditionTransaction itemCondition = ShipmentItemConditionTransaction.getById(conditionToken);
        if (itemCondition == null || itemCondition.hasImage() == false) {
            return;
        }

        for (ShipmentItemConditionImageTransaction conditionImage : itemCondition.getImages()) {
            JSONObject data = null;

            try {
                data = new JSONObject()
                        .put("AddedOn", Utility.getTimestampFrom(conditionImage.addedOn))
                        .put("DriverId", Settings.getInstance().getDriverId())
                        .put("ImageData", ImageService.convertImage(conditionImage.filePath, Bitmap.CompressFormat.JPEG));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            UploadRequest.buildFor(conditionImage.getId(), RequestType.ShipmentItemConditionImage).post()
                    .toUrl(String.format("items/%s/conditions/%s/images", itemCondition.shipmentItemPKey, conditionPKey))
                    .withData(data.toString())
                    .andPriorityLow()
                    .enqueue();

            // After queueing, the image is marked Queued and keeps the condition key used in its
            // URL.
            conditionImage.transactionStatus = TransactionStatus.Queued;
            conditionImage.conditionPKey = conditionPKey;
            conditionImage.save();
            Utility.logInfo("ETrack_StopLifecycle", String.format("Queued item condition image %s at location %s for condition type %d", conditionImage.filePath, itemCondition.locationId, itemCondition.exceptionTypePKey));
        }
    }

    /**
     * Keeps the unprocessed conditions whose item was not rejected.
     * getRejectedUnprocessedItemConditions applies the opposite test to the same source list.
     */
    private List<ShipmentItemConditionTransaction> getAcceptedUnprocessedItemConditions(Stop stop) {
        List<ShipmentItemConditionTransaction> unprocessedItemConditions = stop.getUnprocessedItemConditions();
        List<ShipmentItemConditionTransaction> acceptedItemConditions = new ArrayList<>();
        for (ShipmentItemConditionTransaction itemCondition : unprocessedItemConditions) {
            if (itemCondition.isItemRejected) {
                continue;
            }

            acceptedItemConditions.add(itemCondition);
        }

        return acceptedItemConditions;
    }

    /**
     * Keeps only the unprocessed conditions flagged isItemRejected.
     */
    private List<ShipmentItemConditionTransaction> getRejectedUnprocessedItemConditions(Stop stop) {
        List<ShipmentItemConditionTransaction> unprocessedItemConditions = stop.getUnprocessedItemConditions();
        List<ShipmentItemConditionTransaction> rejectedItemConditions = new ArrayList<>();
        for (ShipmentItemConditionTransaction unprocessedItemCondition : unprocessedItemConditions) {
            if (unprocessedItemCondition.isItemRejected == false) {
                continue;
            }

            rejectedItemConditions.add(unprocessedItemCondition);
        }

        return rejectedItemConditions;
    }

    /**
     * One entry per rejected condition, with its RA number, segment association key, local id
     * token and location code sets.
     */
    private org.json.simple.JSONArray getRejectedItemJsonFor(List<ShipmentItemConditionTransaction> unresolvedItemConditions) {
        org.json.simple.JSONArray items = new org.json.simple.JSONArray();

        for (ShipmentItemConditionTransaction itemCondition : unresolvedItemConditions) {
            org.json.simple.JSONObject item = new org.json.simple.JSONObject();
            item.put("ExceptionTypePKey", itemCondition.exceptionTypePKey);
            item.put("ItemPKey", itemCondition.shipmentItemPKey);
            item.put("LocationCodes", getLocationSetsJsonFor(itemCondition));
            item.put("RANumber", itemCondition.RANumber);
            item.put("AddedOn", Utility.getTimestampFrom(itemCondition.addedOn));
            item.put("Token", itemCondition.getId().toString());
            item.put("SegmentAssociationPkey", itemCondition.segmentAssociationPKey);
            items.add(item);
        }

        return items;
    }

    /**
     * Produces a list of lists, with one inner array of location code keys per condition set. For
     * example, two sets with codes 3 and 7, and then 9, give [[3,7],[9]].
     */
    private org.json.simple.JSONArray getLocationSetsJsonFor(ShipmentItemConditionTransaction itemCondition) {

        List<ShipmentItemConditionSet> conditionSets = itemCondition.getShipmentItemConditionSets();
        org.json.simple.JSONArray locationSets = new org.json.simple.JSONArray();

        for (ShipmentItemConditionSet set : conditionSets) {
            List<ConditionLocationCode> locationCodes = set.getLocationCodes();
            org.json.simple.JSONArray pKeys = new org.json.simple.JSONArray();
            for (ConditionLocationCode code : locationCodes) {
                pKeys.add(code.pKey);
            }

            locationSets.add(pKeys);
        }

        return locationSets;
    }

    /**
     * A condition that fails toJSON is logged and left out. It is also not marked Queued, so it
     * stays unprocessed while the others continue.
     */
    public JSONArray getJSONDataForStopExceptions(List<StopExceptionTransaction> exceptions) {
        JSONArray data = new JSONArray();
        for (StopExceptionTransaction exception : exceptions) {
            try {
                data.put(exception.toJSON());
                exception.transactionStatus = TransactionStatus.Queued;
                exception.save();
            } catch (JSONException e) {
                e.printStackTrace();
                Utility.logError("ETrack_Service", e.toString());
            }
        }

        return data;
    }

    /**
     * The ImageTransaction is saved before getId is read, because that id becomes the request key.
     */
    private void enqueueImage(JSONObject data, RequestType requestType, String restUrl, String imageFilePath) {
        ImageTransaction imageTransaction = new ImageTransaction(imageFilePath, new Date());
        imageTransaction.save();

        UploadRequest.buildFor(imageTransaction.getId(), requestType).post()
                .toUrl(restUrl)
                .withData(data.toString())
                .andPriorityLow()
                .enqueue();
    }

    /**
     * Queues the exception image only when a file path is given. The outside-service-window
     * reasons of the delivered stops are queued after it.
     */
    public void enqueueAfterAttempts(ArrayList<Stop> stopsBeingDelivered, Collection<Long> stopExceptionPKeys, String imageFilePath) {
        if (imageFilePath != null) {
            enqueueExceptionImage(imageFilePath, stopExceptionPKeys);
        }

        enqueueOutsideServiceWindowReasons(stopsBeingDelivered);
    }

    /**
     * The order matters here: accepted conditions are marked Queued first, so only rejected ones
     * remain unprocessed when the returns are built.
     */
    public void enqueueForComplete(IStop baseStop, Date completionTime) {
        List<Stop> stops = baseStop.getStops();
        enqueueOutsideServiceWindowReasons(stops);
        enqueueAcceptedItemConditions(stops);
        enqueueRejectedItemConditions(stops, completionTime);
    }
}
