/*
 * Builds a Predicate over Stop that passes the boxed userPKey, null included, with each stop to
 * Stop._lambda$getPendingFor$0.
 */
package com.belritra.mobile1.model.data;

import com.annimon.stream.function.Predicate;

final class StopPendingForPredicate {
    static Predicate create(final Integer userPKey) {
        return new Predicate<Stop>() {
            @Override
            public boolean test(final Stop stop) {
                return Stop._lambda$getPendingFor$0(userPKey, stop);
            }
        };
    }
}
