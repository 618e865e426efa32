/*
 * Saves one new item-condition image, on a background thread, against every condition transaction
 * across the given shipment items that shares the added-on time of a selected transaction. Each
 * match gets its own pending image transaction, then the stop's item groups are recomputed. On
 * success the adapter may be told to redraw, which runs back on the main thread.
 */
package com.belritra.mobile1.handlers;

import android.os.AsyncTask;

import com.belritra.mobile1.adapters.ItemConditionsAdapter;
import com.belritra.mobile1.framework.RouteStore;
import com.belritra.mobile1.model.TransactionStatus;
import com.belritra.mobile1.model.data.ShipmentItem;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.transactions.ShipmentItemCondition;
import com.belritra.mobile1.model.data.transactions.ShipmentItemConditionImageTransaction;
import com.belritra.mobile1.model.data.transactions.ShipmentItemConditionTransaction;
import com.belritra.mobile1.services.ImageService;

import java.util.Date;
import java.util.List;

public class SaveImageTransactionHandler extends AsyncTask<Void, Void, Boolean> {
    private ItemConditionsAdapter adapter;
    private boolean isNewItemConditionBeingAddded;
    private Stop stop;
    private List<ShipmentItem> shipmentItems;
    private Long selectedExceptionTransactionId;
    private String newImageFilePath;
    private Date imageAddedOn;

    public SaveImageTransactionHandler(Stop stop, List<ShipmentItem> shipmentItems, Long selectedExceptionTransactionId, String newImageFilePath, Date imageAddedOn, ItemConditionsAdapter adapter, boolean isNewItemConditionBeingAddded) {
        this.stop = stop;
        this.shipmentItems = shipmentItems;
        this.selectedExceptionTransactionId = selectedExceptionTransactionId;
        this.newImageFilePath = newImageFilePath;
        this.imageAddedOn = imageAddedOn;
        this.adapter = adapter;
        this.isNewItemConditionBeingAddded = isNewItemConditionBeingAddded;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(Void... voids) {

        try {
            // first is cleared after the very first transaction examined, matched or not, so only
            // that transaction can use the original file path. Every later match gets its own
            // resized copy at a default path built from imageAddedOn and the item key.
            boolean first = true;
            for (ShipmentItem item : shipmentItems) {
                for (ShipmentItemConditionTransaction transaction : ShipmentItemConditionTransaction.getForItem(item.pKey)) {
                    // The selected transaction's added-on time is the key that links conditions
                    // recorded together across items.
                    Date existingAddedOn = ShipmentItemConditionTransaction.getById(selectedExceptionTransactionId).addedOn;
                    if (transaction.addedOn.equals(existingAddedOn)) {
                        String actualFilePath;
                        if (first) {
                            actualFilePath = newImageFilePath;
                        } else {
                            actualFilePath = ShipmentItemCondition.getDefaultFilePath(imageAddedOn, transaction.shipmentItemPKey);
                            ImageService.resizeAndSaveJpgImageTo(newImageFilePath, actualFilePath);
                        }

                        ShipmentItemConditionImageTransaction imgTransaction = new ShipmentItemConditionImageTransaction();
                        imgTransaction.condition = transaction;
                        imgTransaction.addedOn = imageAddedOn;
                        imgTransaction.filePath = actualFilePath;
                        imgTransaction.transactionStatus = TransactionStatus.Pending;
                        imgTransaction.save();
                    }

                    first = false;
                }
            }

            RouteStore.getInstance().updateItemGroupsForStop(stop);
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            // When a new condition is being added for more than one item, the adapter is not
            // refreshed here.
            if (!isNewItemConditionBeingAddded || shipmentItems.size() <= 1) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
