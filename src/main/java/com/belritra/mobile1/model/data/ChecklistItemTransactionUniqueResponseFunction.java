/*
 * Supplies a Function that maps each ChecklistItemTransaction to whatever Object
 * Stop._lambda$getUniqueChecklistResponsesWithMissingImage$4 returns for it, so the mapping logic
 * lives in Stop.
 */
package com.belritra.mobile1.model.data;

import com.annimon.stream.function.Function;
import com.belritra.mobile1.model.data.transactions.ChecklistItemTransaction;

final class ChecklistItemTransactionUniqueResponseFunction {
    static Function<ChecklistItemTransaction, Object> create() {
        return new Function<ChecklistItemTransaction, Object>() {
            @Override
            public Object apply(final ChecklistItemTransaction transaction) {
                return Stop._lambda$getUniqueChecklistResponsesWithMissingImage$4(transaction);
            }
        };
    }
}
