/*
 * Builds a display model for one shipment item at one stop, and also tracks the item's group key
 * and group size. The constructor runs mapFrom, which sets canUpdateItem before the flags that
 * read it, then fills the scan fields and gathers instruction manuals. The manuals come from the
 * whole group when the stop combines items and the item is not in a pallet. setScanFields,
 * setMissingStatus, updateSerialNumber and updateDimensions refresh parts of the model, and
 * getCombinedItemsGroup rebuilds models for every item that shares this one's key.
 */
package com.belritra.mobile1.adapters.model;

import android.support.annotation.NonNull;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.belritra.mobile1.framework.ItemDimension;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.PalletStatus;
import com.belritra.mobile1.model.ShipmentItemStatus;
import com.belritra.mobile1.model.data.InstructionsManual;
import com.belritra.mobile1.model.data.ShipmentItem;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.StopItemGroup;
import com.belritra.mobile1.model.data.transactions.ShipmentItemCondition;
import com.belritra.mobile1.model.data.transactions.StopItemTransaction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ItemViewModel implements Comparable<ItemViewModel>, IItemViewModel {

    public long pKey;
    public String trackingNumber;
    public String stockKeepingUnit;
    public String description;
    public boolean showDimensions;
    public ItemDimension dimensions;
    public Boolean requiresAssembly;
    public Integer quantity;
    public Date updatedOn;
    public boolean hasMissingImages;
    public boolean canTapToScan;
    public List<InstructionsManual> instructionsManuals;
    public boolean showMasterBarcode;
    public String masterBarcode;
    public boolean showModelNumber;
    public String modelNumber;
    // Fields for scanning.
    public ShipmentItemStatus scanStatus;
    public long scannedQuantity;
    public String serialNumber;
    public int conditionCount;
    public boolean canAddToPallet;
    public boolean canEditDimensions;
    public boolean captureSerialNumber;
    public boolean shouldEnableSerialNumber;
    public boolean hasMissingItemCondition;
    /**
     * Key shared by the items grouped together at this stop; set in mapFrom and used to look up
     * the group.
     */
    public String uniqueKey;
    /**
     * Size of this item's group, or 1 when items are not combined or the item is in a pallet.
     */
    public Integer itemCount;
    private boolean canUpdateItem;
    public long stopPKey;
    /**
     * Reused by getCombinedItemsGroup, which clears and refills it on each call.
     */
    private List<ItemViewModel> combinedItemsGroup = new ArrayList<>();

    public ItemViewModel(Stop stop, ShipmentItem shipmentItem) {
        mapFrom(stop, shipmentItem);
    }

    public static List<ItemViewModel> convertAll(Stop stop, List<ShipmentItem> shipmentItems) {
        return Stream.of(shipmentItems)
                .map(item -> new ItemViewModel(stop, item))
                .collect(Collectors.toList());
    }

    private void mapFrom(Stop stop, ShipmentItem item) {
        boolean hasArrived = stop.hasArrived();
        List<ShipmentItemCondition> conditions = item.getConditions(stop);
        // True only when the stop has arrived and the item is not in a pallet here; must be set
        // before canTapToScan and setScanFields read it.
        canUpdateItem = hasArrived && !item.isInPallet(stop.pKey);

        this.pKey = item.pKey;
        this.stopPKey = stop.pKey;
        this.trackingNumber = item.getTrackingNumber();
        this.stockKeepingUnit = item.stockKeepingUnit;
        this.description = item.description;
        this.requiresAssembly = item.requiresAssembly;
        this.quantity = item.quantity;
        // Before arrival this is false whatever the conditions hold.
        this.hasMissingImages = hasArrived && ShipmentItemCondition.hasMissingImagesFor(conditions);
        this.updatedOn = item.getUpdatedOn(stop);
        this.canTapToScan = stop.canTapToScan && canUpdateItem;
        this.showDimensions = stop.canEditItemDimensions;

        // Dimensions are read only when the stop allows editing; otherwise they stay null.
        if (showDimensions) {
            this.dimensions = item.getDimension();
        }
        this.showMasterBarcode = stop.showMasterBarcode && !Utility.isNullOrEmpty(item.masterBarCode);
        this.masterBarcode = item.masterBarCode;
        this.showModelNumber = stop.shouldShowModelNumber && !Utility.isNullOrEmpty(item.modelNumber);
        this.modelNumber = item.modelNumber;
        this.uniqueKey = item.getUniqueKeyForItem(stop);
        // Uses the same test as the manual lookup below: a combined item that is not palletized
        // takes the group count, and every other item counts as one.
        this.itemCount = (stop.canCombineItems() && !item.isInPallet(this.stopPKey)) ? StopItemGroup.getItemCountForStopItemGroup(stop,uniqueKey) : 1;
        setScanFields(item, stop, hasArrived);

        List<InstructionsManual> instructionsManualsList = new ArrayList<>();
        // Manuals from each item in the group are appended in turn, and repeats are not removed.
        if(stop.canCombineItems() && !item.isInPallet(this.stopPKey)) {
            for (ShipmentItem shipmentItem
                    : StopItemGroup.getShipmentItemsForGroup(stop, item.getUniqueKeyForItem(stop))) {
                instructionsManualsList.addAll(InstructionsManual.getInstructionsManualFor(shipmentItem));
            }
        }else{
            instructionsManualsList.addAll(InstructionsManual.getInstructionsManualFor(item));
        }
        this.instructionsManuals = instructionsManualsList;
    }

    /**
     * Recomputes the scan-dependent fields; isScanned reads scanStatus, so it must come after it.
     * canAddToPallet, canEditDimensions and captureSerialNumber all require a scanned item, so a
     * scanned single-quantity item can go on a pallet and an unscanned one cannot.
     */
    public void setScanFields(ShipmentItem item, Stop stop, boolean hasArrived) {
        this.scanStatus = item.getStatus(stop);
        this.scannedQuantity = item.getScannedQuantity(stop);
        this.conditionCount = item.getConditions(stop).size();
        this.hasMissingItemCondition = item.hasMissingItemCondition(stop);
        final boolean isScanned = this.isScanned();
        this.canAddToPallet = item.isSingleQuantity() && isScanned;
        this.canEditDimensions = stop.canEditItemDimensions && canUpdateItem && isScanned;
        this.captureSerialNumber = stop.shouldEnableSerialNumber && hasArrived && isScanned;
        this.shouldEnableSerialNumber = stop.shouldEnableSerialNumber;
        updateSerialNumber(item, stop);
    }

    /**
     * Refreshes only the missing-condition flag and leaves the other scan fields as they were,
     * though the flag alone can change where an unscanned item sorts.
     */
    public void setMissingStatus(ShipmentItem item, Stop stop) {
        this.hasMissingItemCondition = item.hasMissingItemCondition(stop);
    }

    /**
     * With no stop-item transaction, the current serial number is left unchanged.
     */
    public void updateSerialNumber(ShipmentItem shipmentItem, Stop stop) {
        StopItemTransaction stopItemTransaction = StopItemTransaction.getFor(shipmentItem.pKey, stop.pKey);
        if (stopItemTransaction != null) {
            this.serialNumber = stopItemTransaction.serialNumber;
        }
    }

    /**
     * The edited dimensions, or the item's own when the edit kept or restored them (no dimension
     * transaction then).
     */
    public void updateDimensions(ShipmentItem item, Stop stop) {
        this.dimensions = item.getDimension();
    }

    @Override
    public ShipmentItemViewModelType getType() {
        return ShipmentItemViewModelType.Item;
    }

    /**
     * This item sorts before a sealed pallet (-1) and after any other pallet (1); non-pallet
     * arguments are cast to ItemViewModel.
     */
    @Override
    public int compare(IShipmentItemViewModel o) {
        if (o instanceof PalletViewModel) {
            return ((PalletViewModel) o).status == PalletStatus.Sealed ? -1 : 1;
        } else {
            return this.compareTo((ItemViewModel) o);
        }
    }
    /**
     * Orders by scan status in enum order first. Among unscanned items, those without a missing
     * condition come first; then updatedOn ascending when both dates exist; then tracking number.
     * For example, two Scanned items with equal dates fall to their tracking numbers, so "A100"
     * sorts before "B200".
     */
    @Override
    public int compareTo(@NonNull ItemViewModel another) {
        int result = this.scanStatus.compareTo(another.scanStatus);

        if (result == 0) {
            if (this.scanStatus == ShipmentItemStatus.NotScanned) {
                // With both sides missing a condition the order falls through to the later
                // keys.
                if (this.hasMissingItemCondition && !another.hasMissingItemCondition) {
                    return 1;
                } else if (another.hasMissingItemCondition && !this.hasMissingItemCondition) {
                    return -1;
                }
            }

            // A null date on either side skips straight to the tracking number.
            if (this.updatedOn != null && another.updatedOn != null) {
                result = this.updatedOn.compareTo(another.updatedOn);

                if (result != 0){
                    return result;
                }
            }

            result = this.trackingNumber.compareTo(another.trackingNumber);
        }

        return result;
    }

    public boolean isScanned() {
        return this.scanStatus == ShipmentItemStatus.Scanned;
    }

    /**
     * Looks the stop up again by its key, then builds a fresh model for each item sharing
     * uniqueKey, and each of those runs the full mapFrom. The returned list is this model's own
     * field and is replaced on the next call.
     */
    public List<ItemViewModel> getCombinedItemsGroup(){
        Stop stop = Stop.getByPKey(stopPKey);
        combinedItemsGroup.clear();
        combinedItemsGroup.addAll(convertAll(stop, StopItemGroup.getShipmentItemsForGroup(stop, uniqueKey)));
        return combinedItemsGroup;
    }
}
