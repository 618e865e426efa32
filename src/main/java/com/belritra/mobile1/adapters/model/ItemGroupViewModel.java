/*
 * Builds per-stop lists of item and pallet models for display. mapFrom(IStop) makes one group for
 * each stop that has items. mapFromStop, which refresh also uses, clears the list and rebuilds it
 * from the stop: loose items, or item groups when the stop combines items, then the stop's
 * pallets, then a sort. The open pallet ids are recomputed on each rebuild.
 */
package com.belritra.mobile1.adapters.model;

import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.data.ShipmentItem;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.StopItemGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ItemGroupViewModel {

    public final List<IShipmentItemViewModel> items = new ArrayList<>();
    public long stopPKey;
    public String shipmentNumber;
    public boolean isPickupStop;
    public Integer displaySequenceNumber;
    private final List<String> openPalletIds = new ArrayList<>();

    public List<IShipmentItemViewModel> getItems(){
        return items;
    }

    public static List<ItemGroupViewModel> mapFrom(IStop iStop) {
        List<ItemGroupViewModel> list = new ArrayList<>();

        for (Stop stop : iStop.getStops()) {
            // Stops with no items get no group.
            if (stop.hasNoItems()){
                continue;
            }

            ItemGroupViewModel element = new ItemGroupViewModel();
            element.mapFromStop(stop);
            list.add(element);
        }

        return list;
    }

    public void refresh(Stop stop){
        this.mapFromStop(stop);
    }

    /**
     * Delegates to each entry's own compare, so items and pallets decide their relative order
     * themselves.
     */
    public void sortItems(){
        Collections.sort(this.items, new Comparator<IShipmentItemViewModel>() {
            @Override
            public int compare(IShipmentItemViewModel lhs, IShipmentItemViewModel rhs) {
                return lhs.compare(rhs);
            }
        });
    }

    private void mapFromStop(Stop stop){
        this.stopPKey = stop.pKey;
        this.shipmentNumber = stop.getShipment().number;
        this.isPickupStop = stop.isPickup();
        this.displaySequenceNumber = stop.getDropOffSequence();
        // Clearing first makes refresh replace the list instead of appending duplicates.
        items.clear();
        List<ShipmentItem> shipmentItems = stop.getItemsNotInPallet();
        // When the stop combines items, one model is built per item group instead of per loose
        // item.
        if(stop.canCombineItems()){
            items.addAll(ItemViewModel.convertAll(stop,
                    StopItemGroup.getShipmentItemGroupsForStop(stop)));
        }else {
            items.addAll(ItemViewModel.convertAll(stop, shipmentItems));
        }
        // Pallets are appended before sorting, so a single sort orders items and pallets together.
        this.mapPallets(stop);
        this.sortItems();
    }

    private void mapPallets(Stop stop) {
        List<PalletViewModel> pallets = PalletViewModel.convertAll(stop.getPalletIds(), stop);
        items.addAll(pallets);
        openPalletIds.clear();

        for (PalletViewModel pallet : pallets){
            if (pallet.isOpen()) {
                openPalletIds.add(pallet.palletId);
            }
        }
    }

    /**
     * Returns the internal list, which the next rebuild clears and refills.
     */
    public List<String> getOpenPallets() {
        return openPalletIds;
    }

}
