/*
 * Persists a shipment line item in the ShipmentItems table and answers per-stop questions about it
 * by combining its stored columns with transaction records kept for each stop. Static queries find
 * items, pallets and counts by shipment key. Instance methods derive scan status, pallet
 * membership, tracking number and dimensions, and each prefers a transaction record over the
 * item's own column when one exists. Conditions and instruction manuals are attached through
 * setters that stamp the parent link, and saveAll writes the item before its children. Many
 * instance methods take a Stop and use its pKey, isHub and shipment to pick which records apply.
 */
package com.belritra.mobile1.model.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.belritra.mobile1.framework.ItemDimension;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.ShipmentItemStatus;
import com.belritra.mobile1.model.data.transactions.ItemDimensionTransaction;
import com.belritra.mobile1.model.data.transactions.ItemTrackingNumberTransaction;
import com.belritra.mobile1.model.data.transactions.ShipmentItemCondition;
import com.belritra.mobile1.model.data.transactions.ShipmentItemConditionTransaction;
import com.belritra.mobile1.model.data.transactions.StopItemTransaction;
import com.belritra.mobile1.model.data.transactions.StopPalletTransaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

@Table(name = "ShipmentItems")
public class ShipmentItem extends Model {

    /**
     * Unique server key. Saving a row with a PKey that already exists replaces the old row instead
     * of failing, so a re-import overwrites the item.
     */
    @Column(name = "PKey", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public Long pKey;

    @Column(name = "Description")
    public String description;

    @Column(name = "MasterBarCode")
    public String masterBarCode;

    @Column(name = "BarCode")
    public String barCode;

    @Column(name = "StockKeepingUnit")
    public String stockKeepingUnit;

    @Column(name = "TrackingNumber")
    public String trackingNumber;

    @Column(name = "ModelNumber")
    public String modelNumber;

    @Column(name = "Quantity")
    public Integer quantity;

    @Column(name = "Weight")
    public Integer weight;

    @Column(name = "Length")
    public Integer length;

    @Column(name = "Width")
    public Integer width;

    @Column(name = "Height")
    public Integer height;

    @Column(name = "RequiresAssembly")
    public Boolean requiresAssembly;

    @Column(name = "PalletId")
    public String palletId;

    @Column(name = "ShipmentPKey")
    public Long shipmentPKey;

    @Column(name = "SegmentAssociationPKey")
    public long segmentAssociationPKey;

    /**
     * Held in memory only, not a column. It is filled by setInstructionsManual and written by
     * saveAll.
     */
    private List<InstructionsManual> InstructionsManuals;

    /**
     * In-memory list of processed conditions, set by setConditions and written by saveAll. Nothing
     * here reads it back from the database.
     */
    public ArrayList<ShipmentItemConditionProcessed> conditions;

    public static List<ShipmentItem> getItemsFor(Long shipmentPKey) {
        return new Select().from(ShipmentItem.class).where("ShipmentPKey=?", shipmentPKey).execute();
    }

    public static ShipmentItem getByPKey(long pKey) {
        return new Select().from(ShipmentItem.class).where("PKey=?", pKey).executeSingle();
    }

    public static List<ShipmentItem> getItemsFor(String palletId, Long shipmentPKey) {
        return new Select().from(ShipmentItem.class)
                .where("PalletId=? AND ShipmentPKey=?", palletId, shipmentPKey)
                .execute();
    }

    /**
     * Both sides are lowered, so input "abc" finds a row holding "ABC" and returns the stored
     * "ABC". Returns null when no row matches, and palletId must not be null.
     */
    public static String getPalletIdIfPresent(String palletId, Long shipmentPKey) {
        ShipmentItem item = new Select().from(ShipmentItem.class)
                .where("LOWER(PalletId)=? AND ShipmentPKey=?", palletId.toLowerCase(), shipmentPKey)
                .executeSingle();

        if (item == null)
            return null;

        return item.palletId;
    }

    public static boolean isPalletPresent(String palletId, Long shipmentPKey) {
        return new Select().from(ShipmentItem.class)
                .where("LOWER(PalletId)=? AND ShipmentPKey=?", palletId.toLowerCase(), shipmentPKey)
                .exists();
    }

    /**
     * Rows with a null PalletId are filtered out in SQL. distinct then collapses the many items
     * that share one pallet into a single entry, keeping first-seen order.
     */
    public static List<String> getPalletsFor(Long shipmentPKey) {
        List<ShipmentItem> items = new Select().from(ShipmentItem.class)
                .where("ShipmentPKey=? AND PalletId IS NOT NULL", shipmentPKey).execute();

        return Stream.of(items).map(x -> x.palletId).distinct().collect(Collectors.toList());
    }

    /**
     * The item row is saved first so that it exists before the child rows that reference it.
     * Manuals are saved inside the conditions check, so they are written only when conditions have
     * been set.
     */
    public void saveAll() {
        this.save();
        if (conditions != null) {
            for (ShipmentItemCondition condition : conditions) condition.save();
            for (InstructionsManual instructionsManual : InstructionsManuals) {
                instructionsManual.shipmentItem = this;
                instructionsManual.save();
            }
        }
    }

    /**
     * Compares the stop's scanned count with quantity. A count of 0 gives NotScanned, a count
     * equal to quantity gives Scanned, and anything else, such as 2 of 5, gives PartiallyScanned.
     */
    public ShipmentItemStatus getStatus(Stop stop) {
        long scannedQuantity = getScannedQuantity(stop);
        return (scannedQuantity == 0) ? ShipmentItemStatus.NotScanned :
                (scannedQuantity == quantity)
                        ? ShipmentItemStatus.Scanned : ShipmentItemStatus.PartiallyScanned;
    }

    /**
     * Returns zero when no transaction exists for this item and stop, so an item never touched at
     * the stop reads as not scanned.
     */
    public long getScannedQuantity(Stop stop) {
        StopItemTransaction stopItemTransaction = StopItemTransaction.getFor(pKey, stop.pKey);
        return (stopItemTransaction == null) ? 0 : stopItemTransaction.scannedQuantity;
    }

    public Date getUpdatedOn(Stop stop) {
        StopItemTransaction stopItemTransaction = StopItemTransaction.getFor(pKey, stop.pKey);
        return (stopItemTransaction == null) ? null : stopItemTransaction.updatedOn;
    }

    /**
     * A hub stop sees every condition on the item. Any other stop sees only the conditions
     * recorded at the shipment's original shipper or ultimate consignee locations.
     */
    public List<ShipmentItemCondition> getConditions(Stop stop) {
        List<ShipmentItemCondition> shipmentItemConditions = null;
        if (stop.isHub) {
            shipmentItemConditions = ShipmentItemCondition.getFor(pKey);
        } else {
            Shipment shipment = stop.getShipment();
            shipmentItemConditions = ShipmentItemCondition.getFor(pKey,
                    new String[]{shipment.originalShipperShipToId, shipment.ultimateConsigneeShipToId});
        }
        return shipmentItemConditions;
    }

    /**
     * Unlike getConditions, this filters by the stop's own location id whether or not the stop is
     * a hub.
     */
    public List<ShipmentItemCondition> getConditionsOnlyForThisStop(Stop stop) {
        return  ShipmentItemCondition.getFor(pKey, new String[] {stop.locationId});
    }

    public List<ShipmentItemConditionTransaction> getConditionTransactions(Stop stop) {
        List<ShipmentItemConditionTransaction> shipmentItemConditionTransactions = null;
        if (stop.isHub) {
            shipmentItemConditionTransactions = ShipmentItemConditionTransaction.getForItem(pKey);
        } else {
            Shipment shipment = stop.getShipment();
            shipmentItemConditionTransactions =
                    ShipmentItemConditionTransaction.getForLocations(pKey,
                            new String[] {
                                    shipment.originalShipperShipToId,
                                    shipment.ultimateConsigneeShipToId
                            });
        }
        return shipmentItemConditionTransactions;
    }

    public boolean hasMissingItemCondition(Stop stop) {
        return ShipmentItemConditionTransaction.hasMissingItemConditionFor(pKey, stop.pKey);
    }

    /**
     * Stamps each condition with this item's pKey, so pKey must be set before the call. A null
     * list throws.
     */
    public void setConditions(ArrayList<ShipmentItemConditionProcessed> conditions) {
        this.conditions = conditions;
        for (ShipmentItemCondition condition : this.conditions)
            condition.shipmentItemPKey = pKey;
    }

    public boolean matchesMasterBarcode(String barcode) {
        return barcode.equalsIgnoreCase(masterBarCode);
    }

    /**
     * Tries the barcode and the SKU first, then the tracking number. For the tracking number, a
     * recorded tracking-number transaction takes precedence over the imported column. Comparisons
     * ignore case, and the argument must not be null.
     */
    public boolean matchesBarcode(String barcode) {
        if (barcode.equalsIgnoreCase(barCode) ||
                barcode.equalsIgnoreCase(stockKeepingUnit))
            return true;
        ItemTrackingNumberTransaction trackingNumericTransaction = ItemTrackingNumberTransaction.getFor(pKey);
        return barcode.equalsIgnoreCase(
                (trackingNumericTransaction != null) ? trackingNumericTransaction.trackingNumber : trackingNumber);
    }

    public boolean matcheOnlySku(String barcode){ return barcode.equalsIgnoreCase(stockKeepingUnit); }

    public boolean canScanWith(String barcode) {
        return matchesMasterBarcode(barcode) || matchesBarcode(barcode);
    }

    /**
     * All four checks must hold: the stop offers condition types, the stop has arrived, the item
     * has at least one scan there, and any pallet holding the item is still open.
     */
    public boolean canAddCondition(Stop stop) {
        boolean canAddItemCondition = stop.getAvailableItemConditionTypes().size() > 0 &&
                stop.hasArrived() &&
                isCompletelyOrPartiallyScanned(stop) &&
                canModifyItemInPallet(stop);
        return canAddItemCondition;
    }

    /**
     * An item outside any pallet can always be modified. An item in a pallet needs an open pallet
     * transaction at this stop, and a missing transaction blocks changes.
     */
    public boolean canModifyItemInPallet(Stop stop) {
        boolean canModify = true;
        String palletId = getPalletId(stop.pKey);
        if (!Utility.isNullOrEmpty(palletId)) {
            StopPalletTransaction stopPalletTransaction = StopPalletTransaction.getFor(stop.pKey, palletId);
            canModify = (stopPalletTransaction != null) && stopPalletTransaction.isOpen();
        }
        return canModify;
    }

    public boolean isRejected() {
        return ShipmentItemConditionTransaction.hasRejectedConditionFor(pKey);
    }

    /**
     * A recorded tracking number wins, then the imported column. The result is an empty string
     * instead of null when neither exists.
     */
    public String getTrackingNumber() {
        ItemTrackingNumberTransaction trackingNumericTransaction = ItemTrackingNumberTransaction.getFor(pKey);
        String itemTrackingNumber = (trackingNumericTransaction != null) ? trackingNumericTransaction.trackingNumber :
                (!Utility.isNullOrEmpty(trackingNumber)) ? trackingNumber : "";
        return itemTrackingNumber;
    }

    /**
     * A stop-level pallet assignment overrides the imported PalletId, which is used only when no
     * such transaction exists.
     */
    public String getPalletId(Long stopPKey) {
        StopItemTransaction stopItemTransaction = StopItemTransaction.getPalletIdFor(pKey, stopPKey);
        return (stopItemTransaction != null) ? stopItemTransaction.palletId : palletId;
    }

    public boolean isInPallet(Long stopPKey) {
        return !Utility.isNullOrEmpty(getPalletId(stopPKey));
    }

    /**
     * palletId must not be null. This comparison is case-sensitive, unlike the static pallet
     * lookups.
     */
    public boolean isInPallet(String palletId, Long stopPKey) {
        return palletId.equals(getPalletId(stopPKey));
    }

    /**
     * Equality is by pKey only, so two instances with the same pKey are equal even when their
     * other fields differ.
     */
    @Override
    public boolean equals(Object obj) {
        return (obj == null || !(obj instanceof ShipmentItem)) ? false : pKey.equals(((ShipmentItem) obj).pKey);
    }

    public static int getItemsSizeFor(Long shipmentPKey) {
        return new Select().from(ShipmentItem.class).where("ShipmentPKey=?", shipmentPKey).count();
    }

    public static boolean doesItemExistsFor(Long shipmentPKey) {
        return new Select().from(ShipmentItem.class).where("ShipmentPKey=?", shipmentPKey).exists();
    }

    /**
     * Uses the first dimension transaction in the order getForItem returns them. With no
     * transaction, it falls back to the imported length, width, height and weight.
     */
    public ItemDimension getDimension() {
        List<ItemDimensionTransaction> dimensionTransactions = ItemDimensionTransaction.getForItem(pKey);
        ItemDimension dimension;

        if (dimensionTransactions.size() > 0) {
            ItemDimensionTransaction dimensionTransaction = dimensionTransactions.get(0);
            dimension = new ItemDimension(dimensionTransaction.length, dimensionTransaction.width, dimensionTransaction.height,
                    dimensionTransaction.weight);
        } else
            dimension = new ItemDimension(length, width, height, weight);

        return dimension;
    }

    /**
     * Compares against the imported columns and ignores any dimension transactions, so it tells
     * whether an edited dimension differs from the original.
     */
    public boolean areDimensionsEqualToOriginal(ItemDimension dimension) {
        return dimension.equals(new ItemDimension(length, width, height, weight));
    }

    /**
     * Only single-quantity items that are at least partly scanned and not already in a pallet at
     * this stop qualify.
     */
    public boolean isEligibleToAddToPallet(Stop stop) {
        return isSingleQuantity() && isCompletelyOrPartiallyScanned(stop) &&
                !isInPallet(stop.pKey);
    }

    private boolean isCompletelyOrPartiallyScanned(Stop stop) {
        return getStatus(stop) != ShipmentItemStatus.NotScanned;
    }

    public boolean isCompletelyScanned(Stop stop) { return getStatus(stop) == ShipmentItemStatus.Scanned; }

    public boolean isSingleQuantity() {
        return quantity == 1;
    }

    /**
     * Picks the stop in the group whose shipment matches this item's shipment, or null if none
     * does.
     */
    public Stop getStopFromGroup(IStop stop) {
        for (Stop groupStop : stop.getStops())
            if (groupStop.shipmentPKey.equals(shipmentPKey)) return groupStop;
        return null;
    }

    /**
     * Overwrites the in-memory columns only. Call save to persist them.
     */
    public void setDimension(ItemDimension dimension) {
        length = dimension.length;
        width = dimension.width;
        height = dimension.height;
        weight = dimension.weight;
    }

    public void setInstructionsManual(List<InstructionsManual> instructionsManualsList) {
        InstructionsManuals = instructionsManualsList;
        for (InstructionsManual instructionsManual : instructionsManualsList) {
            instructionsManual.shipmentItem = this;
        }
    }

    /**
     * whereClause is inserted verbatim after IN, so it must be a parenthesised list such as
     * (1,2,3).
     */
    public static void deleteWhere(StringBuilder whereClause) {
        new Delete().from(ShipmentItem.class).where(String.format("ShipmentPKey IN %s",whereClause.toString())).execute();
    }

    /**
     * Builds a grouping key from the SKU, the scan status and the addedOn times of the item's
     * conditions, sorted by exception type so the key does not depend on query order. For example,
     * SKU A1 with status Scanned and conditions added at 100 and 200 gives A1$Scanned$$100$200.
     * The list from getConditions is sorted in place.
     */
    public String getUniqueKeyForItem(Stop stop){
        String conditionHash = "";
        List<ShipmentItemCondition> conditions = getConditions(stop);
        Collections.sort(conditions, new Comparator<ShipmentItemCondition>() {
            @Override
            public int compare(ShipmentItemCondition o1, ShipmentItemCondition o2) {
                return o1.exceptionTypePKey.compareTo(o2.exceptionTypePKey);
            }
        });
        for (ShipmentItemCondition shipmentItemCondition : conditions) {
            conditionHash = String.format("%s$%s", conditionHash,  shipmentItemCondition.addedOn.getTime());
        }
        return String.format("%s$%s$%s", stockKeepingUnit, getStatus(stop), conditionHash);
    }

    /**
     * True when the stop's item group for this item's unique key counts more than one item.
     */
    public boolean isCombinedForStop(Stop stop) {
        return StopItemGroup.getItemCountForStopItemGroup(stop,getUniqueKeyForItem(stop)) > 1;
    }

}
