/*
 * Supplies a Predicate over ChecklistItem whose result for each item is exactly what
 * Stop._lambda$getCustomerChecklistItems$18 returns.
 */
package com.belritra.mobile1.model.data;

import com.annimon.stream.function.Predicate;

final class StopCustomerChecklistItemsPredicate {
    static Predicate<ChecklistItem> create() {
        return new Predicate<ChecklistItem>() {
            @Override
            public boolean test(final ChecklistItem item) {
                return Stop._lambda$getCustomerChecklistItems$18(item);
            }
        };
    }
}
