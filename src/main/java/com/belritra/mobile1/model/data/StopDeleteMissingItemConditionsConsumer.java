/*
 * Builds a Consumer bound to one Stop instance that hands each ShipmentItem to that stop's
 * _lambda$deleteMissingItemConditions$2.
 */
package com.belritra.mobile1.model.data;

import com.annimon.stream.function.Consumer;

final class StopDeleteMissingItemConditionsConsumer {
    static Consumer<ShipmentItem> create(final Stop stop) {
        return new Consumer<ShipmentItem>() {
            @Override
            public void accept(final ShipmentItem shipmentItem) {
                stop._lambda$deleteMissingItemConditions$2(shipmentItem);
            }
        };
    }
}
