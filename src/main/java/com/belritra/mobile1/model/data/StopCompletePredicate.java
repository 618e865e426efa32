/*
 * Supplies a Predicate over IStop that passes only stops whose isComplete returns true.
 */
package com.belritra.mobile1.model.data;

import com.annimon.stream.function.Predicate;
import com.belritra.mobile1.model.IStop;

final class StopCompletePredicate {
    static Predicate<IStop> create() {
        return new Predicate<IStop>() {
            @Override
            public boolean test(final IStop stop) {
                return stop.isComplete();
            }
        };
    }
}
