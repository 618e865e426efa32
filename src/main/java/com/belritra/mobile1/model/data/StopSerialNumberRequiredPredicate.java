/*
 * Supplies a Predicate over Stop that passes only stops whose isSerialNumberEnabledAndRequired
 * returns true.
 */
package com.belritra.mobile1.model.data;

import com.annimon.stream.function.Predicate;

final class StopSerialNumberRequiredPredicate {
    static Predicate<Stop> create() {
        return new Predicate<Stop>() {
            @Override
            public boolean test(final Stop stop) {
                return stop.isSerialNumberEnabledAndRequired();
            }
        };
    }
}
