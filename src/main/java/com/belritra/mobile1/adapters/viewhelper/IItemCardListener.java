/*
 * Callbacks an item card raises to its host for serial-number, dimension, scan and missing-status
 * changes with the item and stop. It also reports expand state and pallet moves, and getContext
 * supplies the hosting Activity.
 */
package com.belritra.mobile1.adapters.viewhelper;

import android.app.Activity;

import com.belritra.mobile1.adapters.model.ItemViewModel;
import com.belritra.mobile1.model.data.ShipmentItem;
import com.belritra.mobile1.model.data.Stop;

public interface IItemCardListener {
    void onSerialNumberUpdated(Long serialNumberId, ItemViewModel item, Long stopId, String serialNumberStatus);
    void onItemDimensionsUpdated(ShipmentItem itemId, ItemViewModel item, Stop stop);
    void onItemScanStatusChanged(ShipmentItem itemId, ItemViewModel item, Stop stop);
    void onItemMissingStatusChanged(ShipmentItem itemId, ItemViewModel item, Stop stop);
    void onCardStateUpdated(long itemId, boolean showExpanded);
    void onItemAddedInPallet(String palletNumber, long itemId);
    void onItemRemovedFromPallet();
    Activity getContext();
}
