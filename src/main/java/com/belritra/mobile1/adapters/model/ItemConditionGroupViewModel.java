/*
 * Groups a shipment's recorded item conditions by stop for display. mapFrom(Stop) turns one stop's
 * conditions into a group of row models ordered newest first, or returns null when the stop has
 * none. mapFrom(IStop) runs that for every stop of the given stop, drops the nulls and sorts the
 * groups.
 */
package com.belritra.mobile1.adapters.model;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.data.Shipment;
import com.belritra.mobile1.model.data.ShipmentItem;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.transactions.ShipmentItemCondition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ItemConditionGroupViewModel {

    public final List<ItemConditionItemViewModel> items = new ArrayList<>();
    public long shipmentPKey;
    public String shipmentNumber;

    /**
     * Stops with no conditions are skipped; the final sort puts the group with the newest condition
     * first.
     */
    public static List<ItemConditionGroupViewModel> mapFrom(IStop shipmentStop) {
        List<ItemConditionGroupViewModel> list = new ArrayList<>();

        for (Stop stop : shipmentStop.getStops()) {
            ItemConditionGroupViewModel viewModel = ItemConditionGroupViewModel.mapFrom(stop);

            if (viewModel != null) {
                list.add(viewModel);
            }
        }

        // Every group here is non-empty and its items are already newest first, so items.get(0) is
        // its newest condition; comparing o2 to o1 gives descending order.
        return Stream.of(list).sorted(new Comparator<ItemConditionGroupViewModel>() {
            @Override
            public int compare(ItemConditionGroupViewModel o1, ItemConditionGroupViewModel o2) {
                return o2.items.get(0).timestamp.compareTo(o1.items.get(0).timestamp);
            }
        }).collect(Collectors.toList());
    }

    public static ItemConditionGroupViewModel mapFrom(Stop stop) {
        Shipment shipment = stop.getShipment();
        List<ShipmentItemCondition> conditions = shipment.getItemConditions(stop);

        // Returning null lets the caller skip stops that have no conditions, and it keeps every
        // returned group non-empty, which the caller's sort relies on.
        if (conditions.size() == 0){
            return null;
        }

        ItemConditionGroupViewModel groupViewModel = new ItemConditionGroupViewModel();
        groupViewModel.shipmentPKey = shipment.pKey;
        groupViewModel.shipmentNumber = shipment.number;

        for (ShipmentItemCondition condition : conditions) {
            ItemConditionItemViewModel viewModel = new ItemConditionItemViewModel();
            ShipmentItem shipmentItem = condition.getShipmentItem();

            // Both the description and the category come from the condition's exception type.
            viewModel.exceptionType = condition.getExceptionType().description;
            viewModel.category = condition.getExceptionType().category;
            viewModel.trackingNumber = shipmentItem.getTrackingNumber();
            viewModel.stockKeepingUnit = shipmentItem.stockKeepingUnit;
            viewModel.timestamp = condition.addedOn;
            viewModel.locationId = condition.locationId;
            viewModel.locationSets = condition.getLocationCodes();
            viewModel.imagePaths = condition.getImagePaths();

            groupViewModel.items.add(viewModel);

            // The list is re-sorted after every add, newest timestamp first, so it is in that
            // order once the loop ends; a stop with conditions at 9:00 and 10:00 ends with the
            // 10:00 row at index 0.
            Collections.sort(groupViewModel.items, Collections.reverseOrder(new Comparator<ItemConditionItemViewModel>() {
                @Override
                public int compare(ItemConditionItemViewModel o1, ItemConditionItemViewModel o2) {
                    return o1.timestamp.compareTo(o2.timestamp);
                }
            }));
        }

        return groupViewModel;
    }
}
