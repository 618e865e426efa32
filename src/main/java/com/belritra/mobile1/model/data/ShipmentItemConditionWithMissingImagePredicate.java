/*
 * Supplies a Predicate over ShipmentItemConditionTransaction that routes each test through
 * Stop._lambda$getItemConditionsWithMissingImage$3 instead of calling the transaction's own
 * hasMissingImage directly.
 */
package com.belritra.mobile1.model.data;

import com.annimon.stream.function.Predicate;
import com.belritra.mobile1.model.data.transactions.ShipmentItemConditionTransaction;

final class ShipmentItemConditionWithMissingImagePredicate {
    static Predicate<ShipmentItemConditionTransaction> create() {
        return new Predicate<ShipmentItemConditionTransaction>() {
            @Override
            public boolean test(final ShipmentItemConditionTransaction itemConditionTransaction) {
                return Stop._lambda$getItemConditionsWithMissingImage$3(itemConditionTransaction);
            }
        };
    }
}
