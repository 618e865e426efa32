/*
 * Supplies a Predicate that passes a ShipmentItemConditionTransaction only when its
 * hasMissingImage returns true, so callers can filter or match item conditions lacking an image.
 */
package com.belritra.mobile1.model.data;

import com.annimon.stream.function.Predicate;
import com.belritra.mobile1.model.data.transactions.ShipmentItemConditionTransaction;

final class ShipmentItemConditionMissingImageCheckPredicate {
    static Predicate<ShipmentItemConditionTransaction> create() {
        return new Predicate<ShipmentItemConditionTransaction>() {
            @Override
            public boolean test(final ShipmentItemConditionTransaction itemConditionTransaction) {
                return itemConditionTransaction.hasMissingImage();
            }
        };
    }
}
