/*
 * Supplies a Predicate that passes a StopExceptionTransaction only when hasMissingImage returns
 * true; its test is the same as StopExceptionMissingImageCheckPredicate's.
 */
package com.belritra.mobile1.model.data;

import com.annimon.stream.function.Predicate;
import com.belritra.mobile1.model.data.transactions.StopExceptionTransaction;

final class StopExceptionMissingImagePredicate {
    static Predicate<StopExceptionTransaction> create() {
        return new Predicate<StopExceptionTransaction>() {
            @Override
            public boolean test(final StopExceptionTransaction exceptionTransaction) {
                return exceptionTransaction.hasMissingImage();
            }
        };
    }
}
