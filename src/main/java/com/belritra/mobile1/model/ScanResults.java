/*
 * Carries the outcome of one scan. That outcome is made of a success, failure or partial-success
 * state, a message resource id or message text, a scanned quantity, a flag for whether an item
 * condition may be added, and, for single-item scans, the stop and item keys. Static factories
 * fill these fields; any field a factory leaves unset keeps its Java default of null, 0 or false.
 * The two quantity factories resolve their message text through the application's string
 * resources.
 */
package com.belritra.mobile1.model;

import com.belritra.mobile1.R;
import com.belritra.mobile1.activities.ETrackApp;
import com.belritra.mobile1.model.data.ShipmentItem;
import com.belritra.mobile1.model.data.Stop;

public class ScanResults {
    public ScannedItem item;
    public int messageId;
    public String message;
    public boolean canAddItemCondition;
    public int scannedQuantity;
    public ScanResultState scanResultState;


    /**
     * Sets only the state, so messageId stays 0, message stays null and scannedQuantity stays 0.
     * failure(int) builds on this.
     */
    public static ScanResults failure() {
        ScanResults scanResults = new ScanResults();
        scanResults.scanResultState = ScanResultState.FAILURE;
        return scanResults;
    }

    public static ScanResults failure(int messageId) {
        ScanResults scanResults = failure();
        scanResults.messageId = messageId;
        return scanResults;
    }

    /**
     * Carries only a string resource id; the message text stays null.
     */
    public static ScanResults partialSuccess(int messageId) {
        ScanResults scanResults = new ScanResults();
        scanResults.scanResultState = ScanResultState.PARTIAL_SUCCESS;
        scanResults.messageId = messageId;
        return scanResults;
    }

    public static ScanResults success() {
        ScanResults scanResults = new ScanResults();
        scanResults.scanResultState = ScanResultState.SUCCESS;
        return scanResults;
    }

    /**
     * Sets the quantity to 1, records the stop and item keys and allows an item condition. It
     * formats the message with the item description through ETrackApp.getApp(), so the application
     * instance must exist.
     */
    public static ScanResults successWithSingleQuantity(Stop stop, ShipmentItem scannedItem) {
        ScanResults scanResults = success();
        scanResults.scannedQuantity = 1;
        scanResults.item = new ScannedItem(stop, scannedItem);
        scanResults.canAddItemCondition = true;
        scanResults.message = ETrackApp.getApp().getString(R.string.one_item_with_description_scanned, scannedItem.description);
        return scanResults;


    }
    /**
     * Leaves item null and canAddItemCondition false, so a multi-quantity result has no item keys
     * and offers no item condition.
     */
    public static ScanResults successWithMultipleQuantity(int quantityScanned) {
        ScanResults scanResults =  success();
        scanResults.scannedQuantity = quantityScanned;
        scanResults.message = ETrackApp.getApp().getString(R.string.multiple_items_scanned);
        return scanResults;
    }

    /**
     * General form for callers that supply their own text; item stays null.
     */
    public static ScanResults success(int quantityScanned, String message, boolean canAddItemCondition) {
        ScanResults scanResults = success();
        scanResults.scannedQuantity = quantityScanned;
        scanResults.message = message;
        scanResults.canAddItemCondition = canAddItemCondition;
        return scanResults;
    }

    public boolean isSuccess() {
        return scanResultState == ScanResultState.SUCCESS;
    }

    public boolean isFailure() {
        return scanResultState == ScanResultState.FAILURE;
    }

    public boolean isPartialSuccess() {
        return scanResultState == ScanResultState.PARTIAL_SUCCESS;
    }

    public enum ScanResultState {
        SUCCESS,
        FAILURE,
        PARTIAL_SUCCESS
    }

    /**
     * Keeps only the two keys, copied from the Stop and the ShipmentItem at construction, and
     * holds no reference to either object.
     */
    public static class ScannedItem {
        public Long itemPKey;
        public Long stopPKey;

        public ScannedItem(Stop stop, ShipmentItem scannedItem) {
            stopPKey = stop.pKey;
            itemPKey = scannedItem.pKey;
        }

    }
}
