/*
 * Supplies a Comparator over ChecklistItem whose ordering comes entirely from the int that
 * Stop._lambda$getContractorChecklistItems$17 returns for each pair.
 */
package com.belritra.mobile1.model.data;

import java.util.Comparator;

final class StopContractorChecklistItemsComparator {
    static Comparator<ChecklistItem> create() {
        return new Comparator<ChecklistItem>() {
            @Override
            public int compare(final ChecklistItem first, final ChecklistItem second) {
                return Stop._lambda$getContractorChecklistItems$17(first, second);
            }
        };
    }
}
