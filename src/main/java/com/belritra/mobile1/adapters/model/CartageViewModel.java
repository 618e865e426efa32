package com.belritra.mobile1.adapters.model;

import com.annimon.stream.Stream;
import com.belritra.mobile1.model.CombinedStop;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.ShipmentItemStatus;
import com.belritra.mobile1.model.data.ShipmentItem;
import com.belritra.mobile1.model.data.Stop;

import java.util.List;

/**
 * Summarizes a stop for the cartage screen: item condition count, total item count and how many
 * shipment items have Scanned status. A combined stop sums these over its stops.
 */
public class CartageViewModel {

    public long stopPKey;
    public int scannedItemsCount;
    public int totalItemsCount;
    public int conditionsCount;

    public static CartageViewModel mapFrom(IStop stop) {
        return stop instanceof CombinedStop? mapFromCombinedStop((CombinedStop)stop) : mapFrom((Stop)stop);
    }

    /**
     * stopPKey is set from the stop's key.
     */
    public static CartageViewModel mapFrom (Stop stop) {
        CartageViewModel model = new CartageViewModel();
        model.stopPKey = stop.pKey;

        model.conditionsCount = stop.getCurrentItemConditionsCount();
        model.totalItemsCount = stop.getTotalItemCount();

        List<ShipmentItem> items = stop.getShipment().getItems();
        // Counts over every item of the stop's shipment, using each item's status as seen from
        // this stop.
        for (ShipmentItem item : items) {
            if(item.getStatus(stop) == ShipmentItemStatus.Scanned) {
                model.scannedItemsCount++;
            }
        }
        return model;
    }

    public static CartageViewModel mapFromCombinedStop(CombinedStop combinedStop) {
        CartageViewModel model = new CartageViewModel();

        for(Stop stop : combinedStop.getStops()) {
            // Overwritten on each pass, so it ends as the last stop's key, or stays 0 when the
            // combined stop has no stops.
            model.stopPKey = stop.pKey;
            model.conditionsCount += stop.getCurrentItemConditionsCount();
            model.totalItemsCount += stop.getTotalItemCount();

            List<ShipmentItem> items = stop.getShipment().getItems();

            // Each matching item bumps the shared counter, adding to the totals from earlier
            // stops.
            Stream.of(items)
                    .filter(item -> item.getStatus(stop) == ShipmentItemStatus.Scanned)
                    .forEach(x -> model.scannedItemsCount++);
        }
        return model;
    }

}
