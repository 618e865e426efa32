/*
 * Checklist items scoped to one service on a stop, with lookup by key, an existence check and bulk
 * deletion.
 */
package com.belritra.mobile1.model.data;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "ServiceChecklist")
public class ServiceChecklist extends ChecklistItem {
    @Column(name = "ServicePKey")
    public Long servicePKey;

    public static ServiceChecklist getFor(long checklistItemPKey) {
        return new Select().from(ServiceChecklist.class)
                .where("PKey=?", checklistItemPKey)
                .executeSingle();
    }


    /**
     * In ActiveAndroid, the two chained where calls combine with AND, so a row must match both the
     * stop and the service.
     */
    public static boolean hasChecklistItemsFor(long stopPKey, long servicePKey) {
        return new Select().from(ServiceChecklist.class)
                           .where("StopPKey=?", stopPKey)
                           .where("ServicePKey=?", servicePKey)
                           .exists();
    }

    /**
     * whereClause is inserted into the query as raw text. Every matching row is loaded first, and
     * deleteAll is then called on each one.
     */
    public static void deleteWhere(String whereClause) {
        final List<ServiceChecklist> models = new Select().from(ServiceChecklist.class).where(whereClause).execute();
        for (ServiceChecklist model : models) {
            model.deleteAll();
        }
    }
}
