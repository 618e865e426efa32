/*
 * Builds a Predicate over Stop that captures userPKey and afterIndex once and passes both, with
 * each stop, to Stop._lambda$getNextPendingFor$1.
 */
package com.belritra.mobile1.model.data;

import com.annimon.stream.function.Predicate;

final class StopNextPendingForPredicate {
    static Predicate create(final int userPKey, final int afterIndex) {
        return new Predicate<Stop>() {
            @Override
            public boolean test(final Stop stop) {
                return Stop._lambda$getNextPendingFor$1(userPKey, afterIndex, stop);
            }
        };
    }
}
