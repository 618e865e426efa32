/*
 * Stores a shipment as an ActiveAndroid row together with its two addresses, items, exception-type
 * maps, used pallets and instruction manuals, and answers questions about how its items stand at a
 * given stop. Static methods look up shipments by key or route and delete them with their
 * dependent rows, children first. saveAll writes the whole graph in a fixed order so that
 * generated ids exist before rows refer to them. Items are loaded lazily and kept in memory until
 * refreshItems, and the piece count is kept until refreshItemCount. The reported status prefers a
 * stop status transaction over the stored column.
 */
package com.belritra.mobile1.model.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.belritra.mobile1.model.ShipmentItemStatus;
import com.belritra.mobile1.model.TransactionStatus;
import com.belritra.mobile1.model.data.transactions.ItemTrackingNumberTransaction;
import com.belritra.mobile1.model.data.transactions.ShipmentItemCondition;
import com.belritra.mobile1.model.data.transactions.ShipmentItemConditionTransaction;
import com.belritra.mobile1.model.data.transactions.StopStatusTransaction;

import java.util.ArrayList;
import java.util.List;

@Table(name = "Shipments")
public class Shipment extends Model {
    /**
     * Not a column: saveAll writes these as their own rows, and getAvailableConditionTypePKeys
     * reads them back from the database rather than from this list.
     */
    public List<ShipmentItemExceptionTypeMap> availableExceptionTypes;
    @Column(name = "PKey")
    public Long pKey;
    @Column(name = "RoutePKey")
    public Long routePKey;
    @Column(name = "Number")
    public String number;
    @Column(name = "Account")
    public String account;
    @Column(name = "Reference")
    public String reference;
    @Column(name = "Weight")
    public Double weight;
    @Column(name = "ShipmentType")
    public String shipmentType;
    /**
     * Kept only in memory; the row keeps the ship-to id and the saved record id, and
     * getOriginalShipper looks the address up again from those.
     */
    public Address originalShipper;
    @Column(name = "OriginalShipperId")
    public String originalShipperShipToId;
    public Address ultimateConsignee;
    @Column(name = "UltimateConsigneeId")
    public String ultimateConsigneeShipToId;
    /**
     * Lazy cache filled by getItems and cleared by refreshItems; setItems also fills it.
     */
    private List<ShipmentItem> items;
    @Column(name = "StatusCode")
    public String statusCode;
    @Column(name = "UltimateConsigneeRecordId")
    public Long ultimateConsigneeRecordId;
    @Column(name = "OriginalShipperRecordId")
    public Long originalShipperRecordId;
    public List<InstructionsManual> InstructionsManuals;
    public List<ShipmentUsedPallet> UsedPallets;
    /**
     * Zero means not yet counted, so getItemsCount queries again whenever the stored count is
     * zero, including for a shipment with no items.
     */
    private int pieceCount;

    public static Shipment getByPKey(Long shipmentPKey) {
        return new Select().from(Shipment.class).where("PKey=?", shipmentPKey).executeSingle();
    }

    public static List<Shipment> getFor(long routePKey) {
        return new Select().from(Shipment.class)
                .where("RoutePKey=?", routePKey)
                .execute();
    }

    /**
     * Deletes child tables before Shipments so no condition, exception map or item row is left
     * pointing at a removed shipment.
     */
    public static void deleteAll() {
        new Delete().from(ShipmentItemConditionProcessed.class).execute();
        new Delete().from(ShipmentItemExceptionTypeMap.class).execute();
        new Delete().from(ShipmentItem.class).execute();
        new Delete().from(Shipment.class).execute();
    }

    public static void deleteEntitiesFor(Long routePKey) {
        List<Shipment> shipments = getFor(routePKey);
        // For shipments with keys 5 and 7 this builds "(5,7,-1)", which is reused below as the IN
        // list for stop transactions, items and shipments.
        StringBuilder shipmentPKeys = new StringBuilder("(");
        for (Shipment shipment : shipments) {
            shipmentPKeys.append(shipment.pKey).append(",");
        }
        // -1 closes the list so the IN clause is never empty
        shipmentPKeys.append("-1)");

        // The item conditions are found through a join on the route's shipment items, because
        // condition rows hold only the item key.
        List<ShipmentItemCondition> conditionsToDelete = new Select().from(ShipmentItemConditionProcessed.class).as("sic")
                .join(ShipmentItem.class).as("si").on("sic.ShipmentItemPKey = si.PKey")
                .where(String.format("si.ShipmentPKey IN %s", shipmentPKeys.toString()))
                .execute();

        StopStatusTransaction.deleteProcessedTransactionsWhere("ShipmentPKey IN " + shipmentPKeys.toString());
        StringBuilder shipmentItemsPKeys = new StringBuilder("ShipmentItemPKey IN(");
        for (ShipmentItemCondition itemCondition : conditionsToDelete) {
            shipmentItemsPKeys.append(itemCondition.shipmentItemPKey).append(",");
        }
        shipmentItemsPKeys.append("-1)");
        ShipmentItemConditionProcessed.deleteWhere(shipmentItemsPKeys);
        // Items go after their conditions and before the shipments themselves, keeping the
        // child-first order of deleteAll.
        ShipmentItem.deleteWhere(shipmentPKeys);

        new Delete().from(Shipment.class).where(String.format("PKey IN %s", shipmentPKeys.toString())).execute();
    }

    /**
     * Needs both addresses and all four lists to be non-null, since each is dereferenced or
     * iterated without a check.
     */
    public void saveAll() {
        // Addresses are saved first so their record ids are set on this object before super.save
        // writes those columns.
        saveAddresses();
        super.save();

        // Children are saved after the shipment row, so the shipment already has its id when each
        // child's reference to it is written.
        for (ShipmentItem item : items) {
            item.saveAll();
        }

        for (ShipmentItemExceptionTypeMap availableExceptionType : availableExceptionTypes) {
            availableExceptionType.shipment = this;
            availableExceptionType.save();
        }
        for (ShipmentUsedPallet usedPallet : UsedPallets) {
            usedPallet.shipment = this;
            usedPallet.save();
        }

        for (InstructionsManual instructionsManual : InstructionsManuals) {
            instructionsManual.shipment = this;
            instructionsManual.save();
        }
    }

    private void saveAddresses() {
        originalShipper.save();
        ultimateConsignee.save();
        originalShipperRecordId = originalShipper.getId();
        ultimateConsigneeRecordId = ultimateConsignee.getId();
    }

    /**
     * Reads the maps whose Shipment column points at this row, so it sees only exception types
     * already saved by saveAll.
     */
    public List<Long> getAvailableConditionTypePKeys() {
        return Stream.of(getMany(ShipmentItemExceptionTypeMap.class, "Shipment"))
                .map(m -> m.exceptionTypePKey)
                .collect(Collectors.toList());
    }

    public String getStatusCode() {
        StopStatusTransaction transaction = StopStatusTransaction.getForShipment(pKey);
        // A stop status transaction for this shipment overrides the status code stored on the row.
        return transaction == null ? statusCode : transaction.shipmentStatusCode;
    }

    public void setOriginalShipper(Address address) {
        originalShipper = address;
        // Copies the ship-to id at once so the column is ready even before saveAddresses runs.
        originalShipperShipToId = originalShipper.shipToId;
    }

    public Address getUltimateConsignee() {
        // Builds the result from the stored ids, not from the in-memory ultimateConsignee field.
        return Address.getByShipToId(ultimateConsigneeShipToId, ultimateConsigneeRecordId);
    }

    public Address getOriginalShipper() {
        return Address.getByShipToId(originalShipperShipToId, originalShipperRecordId);
    }

    public void setUltimateConsignee(Address address) {
        ultimateConsignee = address;
        ultimateConsigneeShipToId = ultimateConsignee.shipToId;
    }

    /**
     * Resets the cached count to zero so the next getItemsCount queries the database again.
     */
    public void refreshItemCount() {
        this.pieceCount = 0;
    }

    public int getItemsCount() {
        // The assignment inside the expression stores the queried count for later calls.
        return pieceCount != 0 ? pieceCount : (pieceCount = ShipmentItem.getItemsSizeFor(pKey));
    }

    public List<ShipmentItem> getItems() {
        if (items == null) {
            setItems(ShipmentItem.getItemsFor(pKey));
        }
        return items;
    }

    public void setInstructionsManual(List<InstructionsManual> instructionsManual) {
        this.InstructionsManuals = instructionsManual;
        Stream.of(instructionsManual).forEach(x -> x.shipment = this);
    }

    public void setItems(List<ShipmentItem> items) {
        this.items = items;
        // Stamps this shipment's key on every item, so pKey should already be set when this is
        // called.
        Stream.of(this.items).forEach(x -> x.shipmentPKey = pKey);
    }

    public boolean hasItems() {
        // Asks the database directly instead of using the cached items list.
        return ShipmentItem.doesItemExistsFor(pKey);
    }

    public List<ItemTrackingNumberTransaction> getPendingItemTransactions() {
        return ItemTrackingNumberTransaction.getByShipmentPKeyFor(this.pKey, TransactionStatus.Pending);
    }

    public List<ShipmentItem> getItemsToBeScanned(Stop stop) {
        return Stream.of(getItems())
                .filter(i -> !i.isCompletelyScanned(stop) && !i.isInPallet(stop.pKey))
                .collect(Collectors.toList());
    }

    public List<ShipmentItem> getUnScannedItems(Stop stop) {
        // Unlike getItemsToBeScanned, items sitting in a pallet are kept here.
        return Stream.of(getItems())
                .filter(i -> !i.isCompletelyScanned(stop))
                .collect(Collectors.toList());
    }

    /**
     * The query groups stops by ShipmentPKey so that each shipment is checked once. Stops with no
     * shipment are skipped, and the stops after them are still checked.
     */
    public boolean isBarcodePresentOnRoute(String barcodeString, Stop forStop) {
        List<Stop> stops = new Select().from(Stop.class).as("stops")
                .where("RoutePKey = ?", forStop.routePKey)
                .groupBy("ShipmentPKey")
                .execute();

        for (Stop stop : stops) {
            Shipment currentShipment = stop.getShipment();
            if (currentShipment == null) {
                continue;
            }

            // Returns on the first item that accepts the barcode; forStop is used only to pick the
            // route.
            for (ShipmentItem item : currentShipment.getItems()) {
                if (item.canScanWith(barcodeString)) {
                    return true;
                }
            }
        }
        return false;
    }

    public List<ShipmentItemCondition> getItemConditions(Stop stop) {
        return Stream.of(getItems())
                .flatMap(x -> Stream.of(x.getConditions(stop)))
                .collect(Collectors.toList());
    }

    public List<ShipmentItemConditionTransaction> getItemConditionTransactions(Stop stop) {
        return Stream.of(getItems())
                .flatMap(item -> Stream.of(item.getConditionTransactions(stop)))
                .collect(Collectors.toList());
    }

    public void setAvailableExceptionTypes(List<ShipmentItemExceptionTypeMap> exceptionTypeMaps) {
        this.availableExceptionTypes = exceptionTypeMaps;
    }

    public List<ShipmentItem> getScannedItems(Stop stop) {
        return Stream.of(getItems())
                .filter(x -> x.getStatus(stop) != ShipmentItemStatus.NotScanned)
                .collect(Collectors.toList());
    }

    public List<ShipmentItem> getCompletelyScannedItems(Stop stop) {
        return Stream.of(getItems())
                .filter(x -> x.getStatus(stop) == ShipmentItemStatus.Scanned)
                .collect(Collectors.toList());
    }

    public List<ShipmentItem> getRejectedItems() {
        return Stream.of(getItems())
                .filter(ShipmentItem::isRejected)
                .collect(Collectors.toList());
    }

    public void clearItemConditions(String stopLocationId) {
        List<ShipmentItemCondition> conditions = new ArrayList<>();
        for (ShipmentItem itm : getItems()) {
            // Gathers both pending and processed conditions recorded for this item at the given
            // location before deleting them.
            conditions.addAll(ShipmentItemConditionTransaction.getForLocations(itm.pKey, new String[]{stopLocationId}));
            conditions.addAll(ShipmentItemConditionProcessed.getForLocations(itm.pKey, new String[]{stopLocationId}));
            Stream.of(conditions).forEach(x -> x.delete());
        }
    }

    public void clearItemTransactions() {
        // Removes the item tracking number transactions stored for this shipment's key.
        ItemTrackingNumberTransaction.deleteForShipment(pKey);
    }

    public boolean canScanItemWith(String barcodeString) {
        return Stream.of(getItems()).anyMatch(x -> x.canScanWith(barcodeString));
    }

    public void setUsedPallets(ArrayList<ShipmentUsedPallet> usedPallets) {
        UsedPallets = usedPallets;
        for (ShipmentUsedPallet usedPallet : usedPallets) {
            usedPallet.shipment = this;
        }
    }

    /**
     * Works on the list passed in rather than on this shipment's own items, so callers can pass a
     * filtered subset.
     */
    public List<ShipmentItemConditionTransaction> getItemConditionTransactionsFor(List<ShipmentItem> items, Stop stop) {
        return Stream.of(items)
                .flatMap(x -> Stream.of(x.getConditionTransactions(stop)))
                .collect(Collectors.toList());
    }

    public void refreshItems() {
        // The next getItems call loads the items again from the database.
        items = null;
    }
}
