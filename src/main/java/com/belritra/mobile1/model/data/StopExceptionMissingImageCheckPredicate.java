/*
 * Supplies a Predicate that passes a StopExceptionTransaction only when its hasMissingImage
 * returns true, for filtering or matching stop exceptions lacking an image.
 */
package com.belritra.mobile1.model.data;

import com.annimon.stream.function.Predicate;
import com.belritra.mobile1.model.data.transactions.StopExceptionTransaction;

final class StopExceptionMissingImageCheckPredicate {
    static Predicate<StopExceptionTransaction> create() {
        return new Predicate<StopExceptionTransaction>() {
            @Override
            public boolean test(final StopExceptionTransaction exceptionTransaction) {
                return exceptionTransaction.hasMissingImage();
            }
        };
    }
}
