/*
 * Pairs a stop's location and shipment with its checklist items and a parallel array of selected
 * values, one per item at the same index.
 */
package com.belritra.mobile1.adapters.model;

import com.belritra.mobile1.model.data.ChecklistItem;
import com.belritra.mobile1.model.data.Stop;

import java.util.ArrayList;
import java.util.List;

public class ChecklistItemViewModel {
    public final String locationId;
    public final long stopPKey;
    public final String shipmentNumber;
    public final String[] values;
    public List<ChecklistItem> checklistItems = new ArrayList<>();

    public ChecklistItemViewModel(Stop stop, List<ChecklistItem> allChecklistItems) {
        // Keeps the caller's list itself and replaces the field's initial empty list.
        this.checklistItems = allChecklistItems;
        this.stopPKey = stop.pKey;
        this.locationId = stop.locationId;
        this.shipmentNumber = stop.getShipment().number;
        this.values = new String[allChecklistItems.size()];
        // Each item starts with its first option value
        for (int i = 0; i < allChecklistItems.size(); i++) {
            // Every item needs at least one option value, since index 0 is read without a check.
            this.values[i] = allChecklistItems.get(i).getOptionValues()[0];
        }
    }

    public List<ChecklistItem> getChecklistItems() {
        return checklistItems;
    }

}
