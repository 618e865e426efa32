/*
 * Supplies a Predicate that passes a ChecklistItemTransaction only when hasMissingImage returns
 * true; its test is the same as ChecklistItemTransactionMissingImageCheckPredicate's.
 */
package com.belritra.mobile1.model.data;

import com.annimon.stream.function.Predicate;
import com.belritra.mobile1.model.data.transactions.ChecklistItemTransaction;

final class ChecklistItemTransactionMissingImagePredicate {
    static Predicate<ChecklistItemTransaction> create() {
        return new Predicate<ChecklistItemTransaction>() {
            @Override
            public boolean test(final ChecklistItemTransaction transaction) {
                return transaction.hasMissingImage();
            }
        };
    }
}
