/*
 * Maps ChecklistItem records to the StopChecklist table through ActiveAndroid, adding a single-row
 * lookup by PKey and a bulk delete driven by a caller-supplied condition.
 */
package com.belritra.mobile1.model.data;

import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "StopChecklist")
public class StopChecklist extends ChecklistItem {
    public static StopChecklist getFor(final long checklistItemPKey) {
        return new Select().from(StopChecklist.class).
                where("PKey=?", checklistItemPKey).
                executeSingle();
    }

    /**
     * The where string goes into the query as raw SQL with no bound arguments; each matching row
     * then gets its own deleteAll call.
     */
    public static void deleteWhere(final String where) {
        final List<StopChecklist> target;
        target = new Select().from(StopChecklist.class).
                where(where).
                execute();
        for (final StopChecklist model : target) {
            model.deleteAll();
        }
    }
}
