/*
 * Stores one row per pallet event at a stop, holding the pallet id, its PalletStatus and a
 * TransactionStatus inherited from BaseTransaction. create gives new rows Pending status, stamps
 * them with the current time and saves them at once. Sealing and unsealing rewrite the pallet
 * status of an existing row in place. The setProcessed and setAllQueuedAsProcessed updates move
 * matching rows to Processed, and the delete methods purge Processed rows. Lookups match pallet
 * ids exactly in getFor and deletePalletAtStop, but case-insensitively wherever LOWER is used.
 */
package com.belritra.mobile1.model.data.transactions;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.belritra.mobile1.model.PalletStatus;
import com.belritra.mobile1.model.TransactionStatus;
import com.belritra.mobile1.model.data.Stop;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Table(name = "StopPalletTransactions")
public class StopPalletTransaction extends BaseTransaction {
    @Column(name = "StopPKey")
    public long stopPKey;

    @Column(name = "ShipmentPKey")
    public long shipmentPKey;

    @Column(name = "PalletId")
    public String palletId;

    @Column(name = "PalletStatus")
    public PalletStatus palletStatus;

    @Column(name = "AddedOn")
    public Date addedOn;

    /**
     * Exact, case-sensitive match on PalletId. If several rows share the stop and id, as after
     * unpackPallet adds an UnPacked row beside the Open one, executeSingle returns just one of
     * them.
     */
    public static StopPalletTransaction getFor(Long stopPKey, String palletId) {
        return new Select().from(StopPalletTransaction.class).where("StopPKey=? AND PalletId=?", stopPKey, palletId).executeSingle();
    }

    /**
     * Both sides are lowercased, so a stored "PL7" matches a query for "pl7". palletId must not be
     * null because toLowerCase is called on it.
     */
    public static boolean palletExistsAtStop(Long stopPKey, String palletId) {
        return new Select().from(StopPalletTransaction.class).where("StopPKey=? AND LOWER(PalletId)=?", stopPKey, palletId.toLowerCase()).exists();
    }

    public static List<StopPalletTransaction> getFor(Long stopPKey, TransactionStatus transactionStatus) {
        return new Select().from(StopPalletTransaction.class).where("StopPKey=? AND TransactionStatus=?", stopPKey, transactionStatus.name()).execute();
    }

    public static List<StopPalletTransaction> getForStop(Long stopPKey) {
        return new Select().from(StopPalletTransaction.class).where("StopPKey=?", stopPKey).execute();
    }

    /**
     * Removes Processed rows for every stop at once.
     */
    public static void deleteProcessedTransactions() {
        new Delete().from(StopPalletTransaction.class).where("TransactionStatus=?", TransactionStatus.Processed.name()).execute();
    }

    public static List<StopPalletTransaction> getPendingFor(Long stopPkey, PalletStatus palletStatus) {
        return new Select().from(StopPalletTransaction.class).where("StopPKey=? AND PalletStatus=? AND TransactionStatus=?", stopPkey, palletStatus.name(), TransactionStatus.Pending.name()).execute();
    }

    /**
     * The shipment key is copied from the stop so that the shipment-wide queries below can find
     * the row.
     */
    private static void create(final Stop stop, String palletId, PalletStatus palletStatus) {
        StopPalletTransaction transaction = new StopPalletTransaction();
        transaction.stopPKey = stop.pKey;
        transaction.shipmentPKey = stop.shipmentPKey;
        transaction.palletId = palletId;
        transaction.palletStatus = palletStatus;
        transaction.transactionStatus = TransactionStatus.Pending;
        transaction.addedOn = new Date();
        transaction.save();
    }

    public static void createPallet(final Stop stop, String palletId) {
        create(stop, palletId, PalletStatus.Open);
    }

    /**
     * Adds a separate UnPacked row rather than changing the existing one. It then has
     * StopItemTransaction unscan the stop's items and detach them from the pallet.
     */
    public static void unpackPallet(final String palletId, final Stop stop) {
        create(stop, palletId, PalletStatus.UnPacked);
        StopItemTransaction.unScanAndRemoveFromPallet(stop.pKey, palletId);
    }

    /**
     * Matches case-insensitively among the shipment's rows that either belong to the given stop or
     * are no longer Pending. The id comes back in its stored casing, so a stored "PL-01" queried
     * as "pl-01" returns "PL-01". Returns null when nothing matches.
     */
    public static String getPalletIdIfPresent(Long shipmentPKey, Long excludedStopPKey, String palletId) {
        StopPalletTransaction stopPallet = new Select().from(StopPalletTransaction.class).where("ShipmentPKey = ? AND LOWER(PalletId) = ? AND (StopPKey = ? OR TransactionStatus != ?)", shipmentPKey, palletId.toLowerCase(), excludedStopPKey, TransactionStatus.Pending.name()).executeSingle();
        return stopPallet == null ? null : stopPallet.palletId;
    }

    /**
     * Uses the same row filter as getPalletIdIfPresent, then groups by the exact PalletId and
     * keeps only ids that occur in a single matching row. For example, an id with both an Open and
     * an UnPacked row passing the filter is left out.
     */
    public static List<StopPalletTransaction> getPalletsFor(Long shipmentPKey, Long excludedStopPKey) {
        return new Select()
                .from(StopPalletTransaction.class)
                .where("ShipmentPKey = ? AND (StopPKey = ? OR TransactionStatus != ?)", shipmentPKey, excludedStopPKey, TransactionStatus.Pending.name())
                .groupBy("PalletId").having("COUNT(PalletId) = 1").execute();
    }

    /**
     * Saves immediately and leaves transactionStatus as it is.
     */
    public void updatePalletStatusFor(final PalletStatus newPalletStatus) {
        this.palletStatus = newPalletStatus;
        save();
    }

    /**
     * Looks at pallet status only, so an Open row counts whether it is Pending, Queued or
     * Processed.
     */
    public static boolean hasOpenPallets(long stopPKey){
        return new Select().from(StopPalletTransaction.class).where("StopPKey = ? AND PalletStatus = ?", stopPKey, PalletStatus.Open.name()).exists();
    }

    public boolean isOpen() {
        return palletStatus == PalletStatus.Open;
    }

    public boolean isSealed() {
        return palletStatus == PalletStatus.Sealed;
    }

    /**
     * Items at the stop are detached from the pallet and its scan records deleted first. Then
     * every pallet row for this stop and exact id is removed, whatever its transaction status.
     */
    public static void deletePalletAtStop(String palletId, Long stopPKey) {
        StopItemTransaction.removeFromPallet(stopPKey, palletId);
        StopPalletScanTransaction.deletePalletAtStop(palletId, stopPKey);
        new Delete().from(StopPalletTransaction.class).where("StopPKey=? AND PalletId=?", stopPKey, palletId).execute();
    }

    /**
     * Requires a row to exist for the stop and pallet. Only its palletStatus changes; the
     * transactionStatus is kept.
     */
    public static void sealPalletAtStop(String palletId, final Stop stop) {
        StopPalletTransaction transaction = getFor(stop.pKey, palletId);
        transaction.palletStatus = PalletStatus.Sealed;
        transaction.save();
    }

    /**
     * Counterpart of sealPalletAtStop: it returns the row to Open and has the same requirement
     * that the row exists.
     */
    public static void unSealPalletAtStop(final String palletId, final Long stopPKey) {
        StopPalletTransaction transaction = getFor(stopPKey, palletId);
        transaction.palletStatus = PalletStatus.Open;
        transaction.save();
    }

    /**
     * Marks Processed the rows of this stop that have the given pallet status and an id in the
     * list, whatever their current transaction status. The ids are spliced into the SQL text
     * rather than bound as parameters.
     */
    public static void setProcessed(final long stopPKey, final ArrayList<String> palletsIds, final PalletStatus isSealed) {
        // Quotes are doubled so pallet ids cannot break out of the SQL string literal
        ArrayList<String> escapedIds = new ArrayList<>();
        for (String id : palletsIds) {
            escapedIds.add(id == null ? null : id.replace("'", "''"));
        }
        // The stop, status and id conditions are combined with AND. An empty id list produces IN (''), which
        // matches only an empty id.
        new Update(StopPalletTransaction.class).set("TransactionStatus=?", TransactionStatus.Processed.name()).where(String.format("StopPKey = ? AND PalletStatus = ? AND PalletId IN ('%s')", TextUtils.join("','", escapedIds)), stopPKey, isSealed.name()).execute();
    }

    /**
     * Unlike setProcessed, this touches only rows that are currently Queued.
     */
    public static void setAllQueuedAsProcessed(final long stopPKey, final PalletStatus palletStatus) {
        new Update(StopPalletTransaction.class).set("TransactionStatus=?", TransactionStatus.Processed.name()).where("StopPKey = ? AND TransactionStatus= ? AND PalletStatus = ?", stopPKey, TransactionStatus.Queued.name(), palletStatus.name()).execute();
    }

    public static List<StopPalletTransaction> getQueuedFor(long stopPKey, PalletStatus packed) {
        return new Select().from(StopPalletTransaction.class)
                .where("StopPKey=? AND TransactionStatus= ? AND PalletStatus = ?", stopPKey, TransactionStatus.Queued.name(), packed.name())
                .execute();
    }

    public boolean isUnpacked() {
       return this.palletStatus.equals(PalletStatus.UnPacked);
    }

    /**
     * The caller's condition is passed as raw SQL and applied as an extra where clause on top of
     * the Processed filter.
     */
    public static void deleteProcessedTransactionsWhere(String condition) {
        new Delete().from(StopPalletTransaction.class).where("TransactionStatus = ?", TransactionStatus.Processed.name()).where(condition).execute();
    }
}
