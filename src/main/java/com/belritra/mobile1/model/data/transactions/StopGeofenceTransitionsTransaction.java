/*
 * Records when the device entered and left each stop's geofence, reusing the row already stored
 * for a stop key rather than adding one. entered and the IStop form of exited apply one transition
 * to every stop that RouteStore reports as combined with the given stop, while the Long form of
 * exited touches only the one stop key. New rows start Pending, and the queries below find Pending
 * or Queued rows, mark rows Processed and delete Processed ones. toJson builds the payload sent
 * for a row, adding the driver id from Settings.
 */
package com.belritra.mobile1.model.data.transactions;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.belritra.mobile1.framework.RouteStore;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.TransactionStatus;
import com.belritra.mobile1.model.data.Stop;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@com.activeandroid.annotation.Table(name = "StopGeofenceTransitionsTransactions")
public class StopGeofenceTransitionsTransaction extends BaseTransaction {

    /**
     * executeSingle gives one matching row, or null when the stop key has no row.
     */
    public static StopGeofenceTransitionsTransaction getForStop(long pStopPKey){
        return new Select()
                .from(StopGeofenceTransitionsTransaction.class)
                .where("StopPKey = ?", pStopPKey)
                .executeSingle();
    }


    /**
     * Returns the stored row if there is one, keeping its current status, even Processed.
     * Otherwise it builds a new Pending row with isActualExit false that is not saved yet, so
     * callers must save it.
     */
    public static StopGeofenceTransitionsTransaction createOrFetchFor(long pStopPKey){
        StopGeofenceTransitionsTransaction stopGeofenceTransaction = getForStop(pStopPKey);

        if(stopGeofenceTransaction  != null){
            return stopGeofenceTransaction;
        }else{
            stopGeofenceTransaction = new StopGeofenceTransitionsTransaction();
            stopGeofenceTransaction.stopPKey = pStopPKey;
            stopGeofenceTransaction.isActualExit = false;
            stopGeofenceTransaction.transactionStatus = TransactionStatus.Pending;
        }
        return stopGeofenceTransaction ;
    }

    public static void entered(IStop pStop){
        List<Stop> combinedStops = RouteStore.getInstance().getStopsCombinedWith(pStop);

        // A null combined-stop list means nothing is written.
        if (combinedStops != null) {
            for(Stop stop : combinedStops){
                StopGeofenceTransitionsTransaction stopGeofenceTransaction = createOrFetchFor(stop.pKey);
                // Each stop gets its own new Date, unlike the IStop form of exited, which gives
                // all stops one shared time.
                stopGeofenceTransaction.geofenceEnteredAt = new Date();
                stopGeofenceTransaction.updatedOn = new Date();
                stopGeofenceTransaction.save();
            }
        }
    }


    /**
     * Single-stop form: no combined-stop lookup, so only this key's row changes.
     */
    public static void exited(Long pStopPKey,boolean isActualExit){
        StopGeofenceTransitionsTransaction stopGeofenceTransaction = createOrFetchFor(pStopPKey);
        stopGeofenceTransaction.geofenceExitedAt = new Date();
        stopGeofenceTransaction.isActualExit = isActualExit;
        stopGeofenceTransaction.updatedOn = new Date();
        stopGeofenceTransaction.save();
    }

    public static void exited(IStop pStop,boolean isActualExit){
        List<Stop> combinedStops = RouteStore.getInstance().getStopsCombinedWith(pStop);
        if (combinedStops != null) {
            // One Date is shared so that every combined stop gets identical exit and update times.
            Date exitedAt = new Date();
            for (Stop stop : combinedStops) {
                StopGeofenceTransitionsTransaction stopGeofenceTransaction = createOrFetchFor(stop.pKey);
                stopGeofenceTransaction.geofenceExitedAt = exitedAt;
                stopGeofenceTransaction.isActualExit = isActualExit;
                stopGeofenceTransaction.updatedOn = exitedAt;
                stopGeofenceTransaction.save();
            }
        }
    }

    /**
     * The status names are written into the SQL as literals and only the stop key is bound. A row
     * is found only while it is Pending or Queued.
     */
    public static StopGeofenceTransitionsTransaction getNotProcessedForStop(Long pStopPKey){
        return new Select()
                .from(StopGeofenceTransitionsTransaction.class)
                .where("StopPKey = ? and TransactionStatus in ( '" + TransactionStatus.Pending.name() + "', '" + TransactionStatus.Queued.name() +"')", pStopPKey)
                .executeSingle();
    }


    @Column(name = "GeofenceEnteredAt")
    public Date geofenceEnteredAt;

    @Column(name = "GeofenceExitedAt")
    public Date geofenceExitedAt;

    @Column(name = "StopPKey")
    public long stopPKey;

    @Column(name = "UpdatedOn")
    public Date updatedOn;


    @Column(name = "IsActualExit")
    public boolean isActualExit;


    /**
     * A missing entry or exit time is sent as 0 instead of being left out. updatedOn has no such
     * null check.
     */
    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("DriverId", Settings.getInstance().getDriverId() )
                .put("StopPKey", stopPKey)
                .put("GeofenceEnteredAt", geofenceEnteredAt != null ? Utility.getTimestampFrom(geofenceEnteredAt) : 0)
                .put("GeofenceExitedAt", geofenceExitedAt != null ? Utility.getTimestampFrom(geofenceExitedAt) : 0)
                .put("Timestamp", Utility.getTimestampFrom(updatedOn));
    }

    /**
     * The request id is compared with the UpdatedOn column. The stop keys are joined into the IN
     * list as text instead of being bound.
     */
    public static List<StopGeofenceTransitionsTransaction> getQueuedFor(long requestId, List<Long> stopPKeys) {
        return new Select().from(StopGeofenceTransitionsTransaction.class).where(
                "UpdatedOn=?" +
                        " and TransactionStatus=?" +
                        " and StopPKey in (" + TextUtils.join(",", stopPKeys) + ")", requestId, TransactionStatus.Queued.name()).execute();
    }

    /**
     * Each row is saved on its own, one write per transaction.
     */
    public static void markProcessed(List<StopGeofenceTransitionsTransaction> transactions) {
        for (StopGeofenceTransitionsTransaction workInfo : transactions) {
            workInfo.transactionStatus = TransactionStatus.Processed;
            workInfo.save();
        }
    }

    public static List<StopGeofenceTransitionsTransaction> getQueuedFor(long requestId) {
        return new Select().from(StopGeofenceTransitionsTransaction.class).where("UpdatedOn=? and TransactionStatus=?", requestId, TransactionStatus.Queued.name()).execute();
    }


    /**
     * Removes every row, whatever its status.
     */
    public static void deleteAll() {
        new Delete().from(StopGeofenceTransitionsTransaction.class).execute();
    }

    /**
     * Unlike deleteAll, only Processed rows are removed, so Pending and Queued rows stay.
     */
    public static void deleteProcessed() {
        new Delete()
                .from(StopGeofenceTransitionsTransaction.class)
                .where("TransactionStatus=?", TransactionStatus.Processed.name())
                .execute();
    }


}
