/*
 * Supplies a Predicate that passes a ShipmentItemConditionTransaction only when isPending returns
 * true; its test is the same as ShipmentItemConditionPendingCheckPredicate's.
 */
package com.belritra.mobile1.model.data;

import com.annimon.stream.function.Predicate;
import com.belritra.mobile1.model.data.transactions.ShipmentItemConditionTransaction;

final class ShipmentItemConditionPendingPredicate {
    static Predicate<ShipmentItemConditionTransaction> create() {
        return new Predicate<ShipmentItemConditionTransaction>() {
            @Override
            public boolean test(final ShipmentItemConditionTransaction itemConditionTransaction) {
                return itemConditionTransaction.isPending();
            }
        };
    }
}
