/*
 * Supplies a Predicate over Service whose result for each service is exactly what
 * Stop._lambda$hasServicesWithoutAnyResponse$8 returns.
 */
package com.belritra.mobile1.model.data;

import com.annimon.stream.function.Predicate;

final class ServiceWithoutAnyResponsePredicate {
    static Predicate<Service> create() {
        return new Predicate<Service>() {
            @Override
            public boolean test(final Service service) {
                return Stop._lambda$hasServicesWithoutAnyResponse$8(service);
            }
        };
    }
}
