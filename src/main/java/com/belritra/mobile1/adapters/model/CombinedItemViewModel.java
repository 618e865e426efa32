/*
 * Builds a display model for one shipment item at one stop, copying item fields and deriving flags
 * from the stop's settings and the item's scan state. The constructor runs mapFrom, which computes
 * canUpdateItem first because several flags read it, and then calls setScanFields. Later calls to
 * setScanFields, updateSerialNumber and updateDimensions refresh parts of the model for the same
 * stop. The model also holds a list of other item models, read through getList and getPkeys, and
 * orders itself against pallets and other combined models through compare and compareTo.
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
import com.belritra.mobile1.model.data.transactions.ItemDimensionTransaction;
import com.belritra.mobile1.model.data.transactions.ShipmentItemCondition;
import com.belritra.mobile1.model.data.transactions.StopItemTransaction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CombinedItemViewModel implements IShipmentItemViewModel, Comparable<CombinedItemViewModel> {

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
    public boolean canCombineItems;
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
     * True only when the stop has arrived and the item is not in a pallet at this stop; set in
     * mapFrom before the flags that depend on it, and read again by setScanFields.
     */
    private boolean canUpdateItem;
    public long stopPKey;
    /**
     * Filled by callers outside this class; it starts empty, so getPkeys returns an empty list
     * until then.
     */
    public List<IShipmentItemViewModel> shipmentItemViewModelList = new ArrayList<>();

    public CombinedItemViewModel(Stop stop, ShipmentItem shipmentItem) {
        mapFrom(stop, shipmentItem);
    }

    /**
     * Builds one model per item, keeping list order; an empty list gives an empty result.
     */
    public static List<CombinedItemViewModel> convertAll(Stop stop, List<ShipmentItem> shipmentItems) {
        return Stream.of(shipmentItems)
                .map(item -> new CombinedItemViewModel(stop, item))
                .collect(Collectors.toList());
    }

    private void mapFrom(Stop stop, ShipmentItem item) {
        boolean hasArrived = stop.hasArrived();
        List<ShipmentItemCondition> conditions = item.getConditions(stop);
        canUpdateItem = hasArrived && !item.isInPallet(stop.pKey);

        this.pKey = item.pKey;
        this.stopPKey = stop.pKey;
        this.trackingNumber = item.getTrackingNumber();
        this.stockKeepingUnit = item.stockKeepingUnit;
        this.description = item.description;
        this.requiresAssembly = item.requiresAssembly;
        this.quantity = item.quantity;
        // Missing images are reported only after arrival, so before arrival this is false whatever
        // the conditions hold.
        this.hasMissingImages = hasArrived && ShipmentItemCondition.hasMissingImagesFor(conditions);
        this.updatedOn = item.getUpdatedOn(stop);
        this.canTapToScan = stop.canTapToScan && canUpdateItem;
        this.showDimensions = stop.canEditItemDimensions;

        // Dimensions are loaded only when the stop allows editing; otherwise the field stays null.
        if (showDimensions) {
            this.dimensions = item.getDimension();
        }

        this.instructionsManuals = InstructionsManual.getInstructionsManualFor(item);
        // The barcode is shown only if the stop enables it and the item has a non-empty value; the
        // raw value is copied either way.
        this.showMasterBarcode = stop.showMasterBarcode && !Utility.isNullOrEmpty(item.masterBarCode);
        this.masterBarcode = item.masterBarCode;
        this.showModelNumber = stop.shouldShowModelNumber && !Utility.isNullOrEmpty(item.modelNumber);
        this.modelNumber = item.modelNumber;
        this.canCombineItems = stop.canCombineItems();

        setScanFields(item, stop, hasArrived);
    }

    /**
     * Recomputes the scan-dependent fields. isScanned must run after scanStatus is set, because
     * canAddToPallet, canEditDimensions and captureSerialNumber all require a scanned item. For
     * example, a scanned item that has arrived and is not palletized, at a stop that allows
     * dimension edits, gets canEditDimensions true.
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
     * Copies the serial number from the stop-item transaction; when there is none, the current
     * value is kept rather than cleared.
     */
    public void updateSerialNumber(ShipmentItem shipmentItem, Stop stop) {
        StopItemTransaction stopItemTransaction = StopItemTransaction.getFor(shipmentItem.pKey, stop.pKey);
        if (stopItemTransaction != null) {
            this.serialNumber = stopItemTransaction.serialNumber;
        }
    }

    /**
     * Replaces the dimensions with the four values stored in this item's dimension transaction at
     * the stop.
     */
    public void updateDimensions(ShipmentItem item, Stop stop) {
        ItemDimensionTransaction transaction = ItemDimensionTransaction.getFor(item.pKey, stop.pKey);
        this.dimensions = new ItemDimension(
                transaction.length, transaction.width, transaction.height, transaction.weight);
    }

    /**
     * Collects the pKey of each model in list order; every element must be an ItemViewModel, or
     * the cast throws ClassCastException.
     */
    public List<Long> getPkeys(){
        List<Long> pKeys = new ArrayList<>();
        for(IShipmentItemViewModel shipmentItemViewModel : getList()){
            pKeys.add(((ItemViewModel)shipmentItemViewModel).pKey);
        }
        return pKeys;
    }

    public Long getPKey(){
        return pKey;
    }

    @Override
    public ShipmentItemViewModelType getType() {
        return ShipmentItemViewModelType.CombinedItem;
    }

    /**
     * Against a pallet, this item sorts before a sealed pallet (-1) and after any other pallet
     * (1). Any other argument is cast to CombinedItemViewModel, so other non-pallet types throw
     * ClassCastException.
     */
    @Override
    public int compare(IShipmentItemViewModel o) {
        if (o instanceof PalletViewModel) {
            return ((PalletViewModel) o).status == PalletStatus.Sealed ? -1 : 1;
        } else {
            return this.compareTo((CombinedItemViewModel) o);
        }
    }

    /**
     * Returns false for every argument.
     */
    public boolean canCombine(IShipmentItemViewModel o){
        return false;
    }
    /**
     * Orders by scan status in enum declaration order. Among unscanned items, those without a
     * missing-item condition come first; then updatedOn ascending when both dates exist; finally
     * tracking number. Example: with both items NotScanned and only this one missing a condition,
     * the method returns 1 before dates are read.
     */
    @Override
    public int compareTo(@NonNull CombinedItemViewModel another) {
        int result = this.scanStatus.compareTo(another.scanStatus);

        if (result == 0) {
            if (this.scanStatus == ShipmentItemStatus.NotScanned) {
                // If both items have a missing condition they are ordered by the comparisons
                // below.
                if (this.hasMissingItemCondition && !another.hasMissingItemCondition) {
                    return 1;
                } else if (!this.hasMissingItemCondition && another.hasMissingItemCondition) {
                    return -1;
                }
            }

            // If either date is null, the dates are skipped and the tracking number decides.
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
     * Joins SKU, scan status and condition count with '$', followed by a fixed trailing text, so
     * models with equal SKU, status and count get the same key.
     */
    public String getUniqueKey() {
        return String.format("%s$%s$%d$%s", stockKeepingUnit, scanStatus, conditionCount, "csv order by alpha");
    }

    public List<IShipmentItemViewModel> getList() {
        return shipmentItemViewModelList;
    }

}
