/*
 * Builds per-shipment item groups for barcode assignment. A single stop yields exactly one group
 * and a combined stop yields one group per eligible stop. Each group holds the stop's item groups
 * when it can combine items, or otherwise its items not on a pallet, and is then sorted by
 * sortItems.
 */
package com.belritra.mobile1.adapters.model;

import com.belritra.mobile1.model.CombinedStop;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.data.Shipment;
import com.belritra.mobile1.model.data.ShipmentItem;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.StopItemGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AssignBarcodeItemGroupViewModel {
    public String shipmentNumber;
    public long shipmentPKey;

    //region Child Lists/Models
    public final List<MiniItemViewModel> items;
    //endregion

    public AssignBarcodeItemGroupViewModel() {
        items = new ArrayList<MiniItemViewModel>();
    }

    //region Factory Methods
    public static List<AssignBarcodeItemGroupViewModel> mapFrom(IStop stop) {
        // The cast follows isCombinedStop, so that flag must agree with the object's class or the
        // cast throws ClassCastException.
        return !stop.isCombinedStop() ? mapFrom((Stop)stop) : mapFrom((CombinedStop)stop);
    }

    private static List<AssignBarcodeItemGroupViewModel> mapFrom(CombinedStop combinedStop) {
        List<AssignBarcodeItemGroupViewModel> groups = new ArrayList<>();

        for (Stop stop : combinedStop.getStopsEligibleForBarcodeAssociation()) {
            AssignBarcodeItemGroupViewModel shipmentGroup = new AssignBarcodeItemGroupViewModel();
            Shipment shipment = stop.getShipment();
            shipmentGroup.shipmentPKey = shipment.pKey;
            shipmentGroup.shipmentNumber = shipment.number;

            List<ShipmentItem> itemList = stop.getItemsNotInPallet();
            // Stops without unpalletized items are skipped even when canCombineItems would use
            // item groups instead, so a combined stop can yield fewer groups than eligible stops,
            // or none.
            if (itemList.size() == 0) {
                continue;
            }
            if (stop.canCombineItems()) {
                shipmentGroup.items.addAll(MiniItemViewModel.mapFrom(stop, StopItemGroup.getShipmentItemGroupsForStop(stop)));
            } else {
                shipmentGroup.items.addAll(MiniItemViewModel.mapFrom(stop, itemList));
            }

            shipmentGroup.sortItems();

            groups.add(shipmentGroup);
        }

        // Groups are ordered by shipment number as a plain string comparison, so "10" sorts before
        // "9".
        Collections.sort(groups, (o1, o2) -> o1.shipmentNumber.compareTo(o2.shipmentNumber));

        return groups;
    }

    private static List<AssignBarcodeItemGroupViewModel> mapFrom(Stop stop) {
        AssignBarcodeItemGroupViewModel group = new AssignBarcodeItemGroupViewModel();

        Shipment shipment = stop.getShipment();
        group.shipmentPKey = shipment.pKey;
        group.shipmentNumber = shipment.number;
        if (stop.canCombineItems()) {
            group.items.addAll(MiniItemViewModel.mapFrom(stop, StopItemGroup.getShipmentItemGroupsForStop(stop)));
        } else {
            group.items.addAll(MiniItemViewModel.mapFrom(stop, stop.getItemsNotInPallet()));
        }

        group.sortItems();

        // A single stop always gives one group, possibly with no items; Arrays.asList returns a
        // fixed-size list, so callers cannot add or remove entries.
        return Arrays.asList(group);
    }

    // Items without a tracking number come first, then by descending status
    private void sortItems() {
        // Example: A with a tracking number and B without gives 1, so B sorts first. When both or
        // neither have one, the comparison falls through to status with the operands swapped,
        // which gives descending order.
        Collections.sort(items, (o1, o2) -> {
            if (o1.hasTrackingNumber() || o2.hasTrackingNumber()) {
                if(o1.hasTrackingNumber() && !o2.hasTrackingNumber()) {
                    return 1;
                } else if(!o1.hasTrackingNumber() && o2.hasTrackingNumber()) {
                    return -1;
                }
            }

            return o2.status.compareTo(o1.status);
        });
    }
    //endregion
}
