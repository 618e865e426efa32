/*
 * A checklist item subtype that holds a list of item-key maps in memory until saveAll writes them,
 * pointing each map back at this checklist. getFor loads one checklist by PKey. deleteWhere
 * removes every row matching a raw SQL clause by calling each model's own deleteAll.
 */
package com.belritra.mobile1.model.data;

import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "LineItemChecklist")
public class LineItemChecklist extends ChecklistItem {
    private List<LineItemChecklistMap> lineItemChecklistMaps;

    @Override
    public void saveAll() {
        super.saveAll();
        // super.saveAll runs first so this row has an id before each map's foreign key is set to
        // it.
        for (LineItemChecklistMap lineItemChecklistMap : lineItemChecklistMaps) {
            lineItemChecklistMap.lineItemChecklist = this;
            lineItemChecklistMap.save();
        }
    }

    public boolean isProductCategoryType() {
        return this.type.equals("Product Category");
    }

    public static LineItemChecklist getFor(long checklistItemPKey) {
        return new Select()
                .from(LineItemChecklist.class)
                .where("PKey=?", checklistItemPKey)
                .executeSingle();
    }

    public void setLineItemChecklistMaps(List<LineItemChecklistMap> itemPKeyMap) {
        this.lineItemChecklistMaps = itemPKeyMap;
    }

    public static void deleteWhere(String whereClause) {
        List<LineItemChecklist> models = new Select().from(LineItemChecklist.class).where(whereClause).execute();
        for (LineItemChecklist model : models) {
            model.deleteAll();
        }
    }
}
