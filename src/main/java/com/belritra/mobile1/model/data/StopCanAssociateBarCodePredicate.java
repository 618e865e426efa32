/*
 * Builds a Predicate bound to one Stop instance, testing each ShipmentItem with that stop's
 * _lambda$canAssociateBarCode$15 rather than a static helper.
 */
package com.belritra.mobile1.model.data;

import com.annimon.stream.function.Predicate;

final class StopCanAssociateBarCodePredicate {
    static Predicate<ShipmentItem> create(final Stop stop) {
        return new Predicate<ShipmentItem>() {
            @Override
            public boolean test(final ShipmentItem shipmentItem) {
                return stop._lambda$canAssociateBarCode$15(shipmentItem);
            }
        };
    }
}
