/*
 * Builds a Predicate bound to one Stop instance, testing each ShipmentItem with that stop's
 * _lambda$getItemsNotInPallet$10.
 */
package com.belritra.mobile1.model.data;

import com.annimon.stream.function.Predicate;

final class StopItemsNotInPalletPredicate {
    static Predicate<ShipmentItem> create(final Stop stop) {
        return new Predicate<ShipmentItem>() {
            @Override
            public boolean test(final ShipmentItem shipmentItem) {
                return stop._lambda$getItemsNotInPallet$10(shipmentItem);
            }
        };
    }
}
