/*
 * Builds a Predicate bound to one Stop and one palletId, testing every ShipmentItem against that
 * same pallet through the stop's _lambda$getItemsInPallet$13.
 */
package com.belritra.mobile1.model.data;

import com.annimon.stream.function.Predicate;

final class StopItemsInPalletPredicate {
    static Predicate<ShipmentItem> create(final Stop stop, final String palletId) {
        return new Predicate<ShipmentItem>() {
            @Override
            public boolean test(final ShipmentItem shipmentItem) {
                return stop._lambda$getItemsInPallet$13(palletId, shipmentItem);
            }
        };
    }
}
