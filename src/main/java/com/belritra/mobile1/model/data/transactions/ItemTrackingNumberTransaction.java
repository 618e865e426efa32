/*
 * Stores a tracking-number record for each shipment item in the ItemTrackingNumberTransactions
 * table and moves those records through Pending, Queued and Processed. getFor(ShipmentItem)
 * returns the saved row for an item, or an unsaved Pending one filled from the item. The
 * setProcessed overloads mark rows Processed once they are handled. The delete methods purge rows
 * by shipment or by Processed status.
 */
package com.belritra.mobile1.model.data.transactions;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.belritra.mobile1.model.TransactionStatus;
import com.belritra.mobile1.model.data.ShipmentItem;

import java.util.Date;
import java.util.List;

@Table(name = "ItemTrackingNumberTransactions")
public class ItemTrackingNumberTransaction extends BaseTransaction {

    public ItemTrackingNumberTransaction() {
        super();
    }

    @Column(name = "TrackingNumber")
    public String trackingNumber;

    @Column(name = "ShipmentItemPKey")
    public long shipmentItemPKey;

    @Column(name = "ShipmentPKey")
    public long shipmentPKey;


    @Column(name = "AddedOn")
    public Date addedOn;

    /**
     * Copies the item and shipment keys and stamps addedOn with the current time; trackingNumber
     * is left for the caller to set, and the object is not saved here.
     */
    private void mapFrom(ShipmentItem shipmentItem) {
        this.addedOn = new Date();
        // map from shipment item
        this.shipmentItemPKey = shipmentItem.pKey;
        this.shipmentPKey = shipmentItem.shipmentPKey;

        this.transactionStatus = TransactionStatus.Pending;
    }

    /**
     * Looks up by the item's key first, so repeated calls for one item reuse its existing row
     * instead of building a second one.
     */
    public static ItemTrackingNumberTransaction getFor(ShipmentItem shipmentItem) {
        ItemTrackingNumberTransaction transaction = ItemTrackingNumberTransaction
                .getFor(shipmentItem.pKey);

        if (transaction != null) {
            return transaction;
        } else {
            ItemTrackingNumberTransaction newTransaction = new ItemTrackingNumberTransaction();
            newTransaction.mapFrom(shipmentItem);
            return newTransaction;
        }
    }

    /**
     * executeSingle yields the first matching row, or null when none exists, which the
     * ShipmentItem overload relies on.
     */
    public static ItemTrackingNumberTransaction getFor(Long shipmentItemPKey) {
        return new Select()
                .from(ItemTrackingNumberTransaction.class)
                .where("ShipmentItemPKey=?", shipmentItemPKey).executeSingle();
    }

    public static void deleteForShipment(Long shipmentPKey) {
        new Delete().from(ItemTrackingNumberTransaction.class)
                .where("ShipmentPKey=?", shipmentPKey).execute();
    }

    public static void deleteProcessedTransactions() {
        new Delete().from(ItemTrackingNumberTransaction.class)
                .where("TransactionStatus=?", TransactionStatus.Processed.name())
                .execute();
    }

    public static List<ItemTrackingNumberTransaction> getByShipmentPKeyFor(Long shipmentPKey, TransactionStatus status) {
        return new Select()
                .from(ItemTrackingNumberTransaction.class)
                .where("ShipmentPKey=? AND TransactionStatus=?", shipmentPKey, status).execute();
    }

    /**
     * Only the shipment's Queued rows change; Pending rows keep their status. Each row is saved on
     * its own.
     */
    public static void setProcessed(long shipmentPKey) {
        List<ItemTrackingNumberTransaction> shipmentTransactions = getByShipmentPKeyFor(shipmentPKey, TransactionStatus.Queued);
        for(ItemTrackingNumberTransaction itemTransaction: shipmentTransactions) {
            itemTransaction.transactionStatus = TransactionStatus.Processed;
            itemTransaction.save();
        }
    }

    /**
     * The keys are matched against ShipmentItemPKey, since getFor(Long) queries that column; keys
     * with no row are skipped.
     */
    public static void setProcessed(List<Long> alTransactions) {
        for (Long pkey: alTransactions) {
            final ItemTrackingNumberTransaction shipmentItemTransaction = getFor(pkey);
            if (shipmentItemTransaction == null) {
                continue;
            }
            shipmentItemTransaction.transactionStatus = TransactionStatus.Processed;
            shipmentItemTransaction.save();
        }
    }
}
