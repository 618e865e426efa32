/*
 * Builds a Consumer that appends each ChecklistItem it receives to the given list, so a stream's
 * forEach can fill that list.
 */
package com.belritra.mobile1.model.data;

import com.annimon.stream.function.Consumer;

import java.util.List;

final class ChecklistItemListAddConsumer {
    static Consumer<ChecklistItem> create(final List<ChecklistItem> target) {
        return new Consumer<ChecklistItem>() {
            @Override
            public void accept(final ChecklistItem checklistItem) {
                target.add(checklistItem);
            }
        };
    }
}
