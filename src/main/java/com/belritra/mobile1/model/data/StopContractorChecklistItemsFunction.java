/*
 * Supplies a Function that maps each ShipmentItem to the Object returned by
 * Stop._lambda$getContractorChecklistItems$16, for use in a stream map step.
 */
package com.belritra.mobile1.model.data;

import com.annimon.stream.function.Function;

final class StopContractorChecklistItemsFunction {
    static Function<ShipmentItem, Object> create() {
        return new Function<ShipmentItem, Object>() {
            @Override
            public Object apply(final ShipmentItem item) {
                return Stop._lambda$getContractorChecklistItems$16(item);
            }
        };
    }
}
