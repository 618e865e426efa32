/*
 * Supplies a Predicate that passes a ShipmentItemConditionTransaction only when its isPending
 * returns true, so callers can filter or match conditions still pending.
 */
package com.belritra.mobile1.model.data;

import com.annimon.stream.function.Predicate;
import com.belritra.mobile1.model.data.transactions.ShipmentItemConditionTransaction;

final class ShipmentItemConditionPendingCheckPredicate {
    static Predicate<ShipmentItemConditionTransaction> create() {
        return new Predicate<ShipmentItemConditionTransaction>() {
            @Override
            public boolean test(final ShipmentItemConditionTransaction itemConditionTransaction) {
                return itemConditionTransaction.isPending();
            }
        };
    }
}
