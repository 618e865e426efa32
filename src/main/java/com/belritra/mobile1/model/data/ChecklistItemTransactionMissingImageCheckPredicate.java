/*
 * Supplies a Predicate that passes a ChecklistItemTransaction only when its own hasMissingImage
 * returns true, for use in stream filter or match calls.
 */
package com.belritra.mobile1.model.data;

import com.annimon.stream.function.Predicate;
import com.belritra.mobile1.model.data.transactions.ChecklistItemTransaction;

final class ChecklistItemTransactionMissingImageCheckPredicate {
    static Predicate<ChecklistItemTransaction> create() {
        return new Predicate<ChecklistItemTransaction>() {
            @Override
            public boolean test(final ChecklistItemTransaction transaction) {
                return transaction.hasMissingImage();
            }
        };
    }
}
