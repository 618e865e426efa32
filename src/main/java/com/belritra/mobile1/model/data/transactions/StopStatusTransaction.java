/*
 * Records a stop's arrival, attempt or completion as a row holding the event time in UpdatedOn,
 * the device location and a shipment status code looked up from StopShipmentStatusMap. arrive,
 * markAttempted and complete build their rows through mapFrom, so each row starts Pending and is
 * saved at once. The queued lookups and deleteFor compare a sync id against UpdatedOn, so the rows
 * of one batch are those sharing that value. toArriveJson and toCompleteJson extend a common JSON
 * body, and processed rows are marked and later deleted.
 */
package com.belritra.mobile1.model.data.transactions;

import android.location.Location;
import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.StopStatus;
import com.belritra.mobile1.model.TransactionStatus;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.StopShipmentStatusMap;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "StopStatusTransactions")
public class StopStatusTransaction extends BaseTransaction {
    /**
     * Holds the event time. It is also the column the syncId lookups match against and the sort
     * key for the newest-first queries.
     */
    @Column(name = "UpdatedOn")
    public Date updatedOn;

    @Column(name = "StopPKey")
    public long stopPKey;

    @Column(name = "ShipmentPKey")
    public Long shipmentPKey;

    @Column(name = "Status")
    public StopStatus status;

    @Column(name = "Latitude")
    public double Latitude;

    @Column(name = "Longitude")
    public double Longitude;

    /**
     * Location accuracy rounded to a whole number; it stays 0 when no location was given.
     */
    @Column(name = "GeoAccuracy")
    public int GeoAccuracy;

    /**
     * Shared by arrivals and completions: it holds the arrival mode on Arrived rows and the
     * completion mode on Completed rows.
     */
    @Column(name = "ArrivalCompletionMode")
    public String arrivalCompletionMode;

    @Column(name = "ProofOfDelivery")
    public String proofOfDelivery;

    @Column(name = "ShipmentStatusCode")
    public String shipmentStatusCode;

    @Column(name = "NotificationEmailIds")
    public String notificationEmailIds;

    @Column(name="SurveyCallTypeId")
    public int surveyCallTypeId;

    /**
     * Returns the newest row for the stop by UpdatedOn, of any status, or null when the stop has
     * none.
     */
    public static StopStatusTransaction getForStop(Long stopPKey) {
        return new Select().from(StopStatusTransaction.class)
                .where("StopPKey=?", stopPKey).limit(1).orderBy("UpdatedOn DESC").executeSingle();
    }

    public static StopStatusTransaction getPendingForStop(Long stopPKey, StopStatus stopStatus) {
        return new Select().from(StopStatusTransaction.class)
                .where("StopPKey=? and Status=? and TransactionStatus=?", stopPKey, stopStatus.name(), TransactionStatus.Pending.name()).limit(1).orderBy("UpdatedOn DESC").executeSingle();
    }

    public static List<StopStatusTransaction> getQueuedFor(Long syncId, StopStatus stopStatus) {
        return new Select().from(StopStatusTransaction.class).where("UpdatedOn=? and TransactionStatus=? and Status=?", syncId, TransactionStatus.Queued.name(), stopStatus.name()).execute();
    }

    /**
     * The keys are joined into the SQL text, so [4, 9] gives StopPKey in (4,9). An empty list
     * gives in (), which SQLite treats as matching nothing.
     */
    public static List<StopStatusTransaction> getQueuedFor(Long syncId, StopStatus stopStatus, List<Long> stopPKeys) {
        String stopPKeysString = TextUtils.join(",", stopPKeys);
        return new Select().from(StopStatusTransaction.class).where("UpdatedOn=? and TransactionStatus=? and Status=? AND StopPKey in (" + stopPKeysString + ")", syncId, TransactionStatus.Queued.name(), stopStatus.name()).execute();
    }

    /**
     * Saves each row separately, so a failure midway leaves the earlier rows already Processed.
     */
    public static void markProcessed(List<StopStatusTransaction> queuedStatusTransactions) {
        for (StopStatusTransaction statusTransaction : queuedStatusTransactions) {
            statusTransaction.transactionStatus = TransactionStatus.Processed;
            statusTransaction.save();
        }
    }

    public static StopStatusTransaction getForShipment(Long shipmentPKey) {
        return new Select().from(StopStatusTransaction.class)
                .where("ShipmentPKey=?", shipmentPKey).limit(1).orderBy("UpdatedOn DESC").executeSingle();
    }

    /**
     * A missing id is ignored.
     */
    public static void setProcessed(long id) {
        StopStatusTransaction transaction = getById(id);
        if (transaction != null) {
            transaction.transactionStatus = TransactionStatus.Processed;
            transaction.save();
        }
    }

    private static StopStatusTransaction getById(long id) {
        return new Select().from(StopStatusTransaction.class).where("Id=?", id).executeSingle();
    }

    public static void deleteProcessedTransactions() {
        new Delete().from(StopStatusTransaction.class).where("TransactionStatus=?", TransactionStatus.Processed.name()).execute();
    }

    /**
     * The caller's condition is raw SQL, applied as a second where clause after the Processed
     * filter.
     */
    public static void deleteProcessedTransactionsWhere(String where) {
        new Delete().from(StopStatusTransaction.class).where("TransactionStatus = ?", TransactionStatus.Processed.name()).where(where).execute();
    }

    /**
     * Deletes the rows of one sync batch that have the given event status and transaction status.
     */
    public static void deleteFor(long syncId, StopStatus status, TransactionStatus transactionStatus) {
        new Delete().from(StopStatusTransaction.class).where("UpdatedOn=? and TransactionStatus=? and Status=?", syncId, transactionStatus.name(), status.name()).execute();
    }

    public boolean isArrived() {
        return this.status == StopStatus.Arrived;
    }

    /**
     * Arrival payload: the common body plus the stop's check-in barcode and the arrival mode.
     */
    public JSONObject toArriveJson(final Stop stop) throws JSONException {
        return toJson(stop).put("CheckinBarcode", stop.checkinBarcode).put("ArrivalMode", arrivalCompletionMode);
    }

    /**
     * Common body shared by arrival and completion. The timestamp is derived from updatedOn by
     * Utility.getTimestampFrom, and the location id comes from the stop's address.
     */
    private JSONObject toJson(final Stop stop) throws JSONException {
        return new JSONObject()
                .put("DriverId", Settings.getInstance().getDriverId())
                .put("StopPKey", stopPKey).put("LocationId", stop.getAddress().shipToId)
                .put("ShipmentStatus", shipmentStatusCode)
                .put("Latitude", Latitude)
                .put("Longitude", Longitude).put("GeoAccuracy", GeoAccuracy)
                .put("Timestamp", Utility.getTimestampFrom(updatedOn));
    }

    /**
     * Adds the completion fields to the common body; the accessorial array is supplied by the
     * caller and added as is.
     */
    public JSONObject toCompleteJson(final Stop stop, JSONArray accesorialArray) throws JSONException {
        JSONObject jsonObject = toJson(stop)
                .put("ProofOfDelivery", proofOfDelivery)
                .put("CheckoutBarcode", stop.checkoutBarcode)
                .put("CompletionMode", arrivalCompletionMode)
                .put("SurveyCallTypeId", surveyCallTypeId)
                .put("ShipmentPkey", stop.shipmentPKey)
                .put("AccesorialList", accesorialArray);
        // NotificationEmailIds is included only when the stop captures email.
        if (stop.captureEmail) {
            jsonObject.put("NotificationEmailIds", notificationEmailIds);
        }
        return jsonObject;
    }

    /**
     * Builds an unsaved Pending row. The shipment status code is whatever StopShipmentStatusMap
     * gives for this stop and event status.
     */
    private static StopStatusTransaction mapFrom(final Stop forStop, final StopStatus stopStatus, Date updatedOn, Location location) {
        StopStatusTransaction transaction = new StopStatusTransaction();
        transaction.stopPKey = forStop.pKey;
        transaction.shipmentPKey = forStop.shipmentPKey;
        transaction.status = stopStatus;
        transaction.shipmentStatusCode = StopShipmentStatusMap.getStatusFlow(forStop, stopStatus).shipmentStatusCode;
        transaction.updatedOn = updatedOn;
        // Without a location, latitude, longitude and accuracy keep their default of 0. With one,
        // an accuracy of 12.6 is stored as 13.
        if (location != null) {
            transaction.GeoAccuracy = Math.round(location.getAccuracy());
            transaction.Latitude = location.getLatitude();
            transaction.Longitude = location.getLongitude();
        }
        transaction.transactionStatus = TransactionStatus.Pending;
        return transaction;
    }

    /**
     * A completion carries proof of delivery, notification emails, completion mode and survey call
     * type in addition to the common fields.
     */
    public static void complete(Stop stop, Date completionTime, String proofOfDelivery, String notificationEmailIds, String completionMode, Location currentLocation, int surveyCall) {
        StopStatusTransaction statusTransaction = mapFrom(stop, StopStatus.Completed, completionTime, currentLocation);
        statusTransaction.proofOfDelivery = proofOfDelivery;
        statusTransaction.notificationEmailIds = notificationEmailIds;
        statusTransaction.arrivalCompletionMode = completionMode;
        statusTransaction.surveyCallTypeId=surveyCall;
        statusTransaction.save();
    }

    public static void arrive(Stop stop, String arrivalCompletionMode, Date arrivedOn, Location currentLocation) {
        StopStatusTransaction transaction = mapFrom(stop, StopStatus.Arrived, arrivedOn, currentLocation);
        transaction.arrivalCompletionMode = arrivalCompletionMode;
        transaction.save();
    }

    /**
     * An attempt stores only the common fields.
     */
    public static void markAttempted(Stop stop, Date attemptedOn, Location currentLocation) {
        StopStatusTransaction transaction = mapFrom(stop, StopStatus.Attempted, attemptedOn, currentLocation);
        transaction.save();
    }
}
