/*
 * Supplies a Predicate that passes a ShipmentItemConditionTransaction only when hasMissingImage
 * returns true; its test is the same as ShipmentItemConditionMissingImageCheckPredicate's.
 */
package com.belritra.mobile1.model.data;

import com.annimon.stream.function.Predicate;
import com.belritra.mobile1.model.data.transactions.ShipmentItemConditionTransaction;

final class ShipmentItemConditionMissingImagePredicate {
    static Predicate<ShipmentItemConditionTransaction> create() {
        return new Predicate<ShipmentItemConditionTransaction>() {
            @Override
            public boolean test(final ShipmentItemConditionTransaction itemConditionTransaction) {
                return itemConditionTransaction.hasMissingImage();
            }
        };
    }
}
