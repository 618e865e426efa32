/*
 * Joins an item key to a LineItemChecklist row; deleting the checklist cascades to its maps, and
 * the link is filled in when the checklist's saveAll runs.
 */
package com.belritra.mobile1.model.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "LineItemChecklistMap")
public class LineItemChecklistMap extends Model {
    @Column(name = "ItemPKey")
    public Long itemPKey;

    @Column(name = "LineItemChecklist", onDelete = Column.ForeignKeyAction.CASCADE)
    public LineItemChecklist lineItemChecklist;

    public LineItemChecklistMap() {
    }

    public LineItemChecklistMap(long itemPKey) {
        this.itemPKey = itemPKey;
    }
}
