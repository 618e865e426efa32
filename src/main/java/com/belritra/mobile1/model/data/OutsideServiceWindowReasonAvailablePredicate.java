/*
 * Builds a Predicate over StopOutsideServiceWindowReasonTypeMap that captures useTemplateOnly once
 * and hands it, with each input, to Stop._lambda$getAvailableOutsideServiceWindowReasons$6.
 */
package com.belritra.mobile1.model.data;

import com.annimon.stream.function.Predicate;

final class OutsideServiceWindowReasonAvailablePredicate {
    static Predicate create(final boolean useTemplateOnly) {
        return new Predicate<StopOutsideServiceWindowReasonTypeMap>() {
            @Override
            public boolean test(final StopOutsideServiceWindowReasonTypeMap input) {
                return Stop._lambda$getAvailableOutsideServiceWindowReasons$6(useTemplateOnly, input);
            }
        };
    }
}
