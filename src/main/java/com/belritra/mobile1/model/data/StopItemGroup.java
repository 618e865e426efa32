/*
 * Persists groups of shipment items per stop, each row holding a comma-separated list of item
 * pKeys under a uniqueKey string. Add writes one row and deleteAllForStop clears a stop's rows.
 * The readers look rows up by stop pKey, and optionally by key, then split the CSV and resolve
 * each entry through ShipmentItem.getByPKey. A lookup by stop and key reads a single row.
 */
package com.belritra.mobile1.model.data;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.belritra.mobile1.framework.Utility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Table(name = "StopItemGroup")
public class StopItemGroup extends Model implements Serializable {

    @Column(name = "ItemPKeys")
    public String itemPKeys;

    @Column(name = "UniqueKey")
    public String uniqueKey;

    @Column(name = "StopPKey")
    public Long stopPKey;

    /**
     * Any exception from the delete is logged under "delete_exception" and swallowed, so the
     * caller gets no signal that rows may remain.
     */
    public static void deleteAllForStop(Long stopPKey) {
        try {
            new Delete()
                    .from(StopItemGroup.class)
                    .where("StopPKey = ?", stopPKey)
                    .execute();
        } catch (Exception e) {
            Utility.logInfo("delete_exception", e.getMessage());
        }
    }

    /**
     * Saves immediately and stores itemPKeysCSV as given, so it must hold comma-separated numeric
     * pKeys for the readers' Long.parseLong calls to succeed.
     */
    public static void Add(Long stopPKey, String uniqueKey, String itemPKeysCSV) {
        StopItemGroup stopItemGroup = new StopItemGroup();
        stopItemGroup.uniqueKey = uniqueKey;
        stopItemGroup.itemPKeys = itemPKeysCSV;
        stopItemGroup.stopPKey = stopPKey;

        stopItemGroup.save();
    }

    public static List<ShipmentItem> getShipmentItemGroupsForStop(Stop stop) {
        List<ShipmentItem> itemGroups = new ArrayList<>();

        List<StopItemGroup> stopItemGroups = getStopItemGroupsForStop(stop);

        // Each group is represented by its first item
        for(StopItemGroup stopItemGroup : stopItemGroups) {
            // Resolves only the first pKey of each group, e.g. "12,15,19" yields item 12. This
            // expects at least one key per row, since an empty string splits to no elements.
            itemGroups.add(ShipmentItem.getByPKey(Long.parseLong(TextUtils.split(stopItemGroup.itemPKeys, ",")[0])));
        }
        return itemGroups;
    }

    private static List<StopItemGroup> getStopItemGroupsForStop(Stop stop) {
        return new Select()
                .from(StopItemGroup.class)
                .where("StopPKey = ?", stop.pKey)
                .execute();
    }

    public static int getItemCountForStopItemGroup(Stop stop, String uniqueKey) {

        StopItemGroup stopItemGroup = getStopItemGroupForStopAndUniqueKey(stop, uniqueKey);

        if(stopItemGroup == null) {
            return 0;
        }

        // The count is the number of CSV entries, e.g. "12,15,19" gives 3. TextUtils.split returns
        // an empty array for an empty string, so that case gives 0.
        String[] itemPKeysCSV = TextUtils.split(stopItemGroup.itemPKeys, ",");
        return itemPKeysCSV.length;
    }

    public static List<ShipmentItem> getShipmentItemsForGroup(Stop stop, String uniqueKey) {
        List<ShipmentItem> itemsInGroup = new ArrayList<>();
        StopItemGroup stopItemGroup = StopItemGroup.getStopItemGroupForStopAndUniqueKey(stop, uniqueKey);
        // Returns an empty list when no group matches the stop and key, like
        // getItemCountForStopItemGroup.
        if(stopItemGroup == null) {
            return itemsInGroup;
        }
        String[] itemPKeysCSV = TextUtils.split(stopItemGroup.itemPKeys, ",");

        // Does one ShipmentItem lookup per key, in CSV order. A non-numeric entry makes
        // Long.parseLong throw NumberFormatException.
        for(int i = 0; i < itemPKeysCSV.length; i++) {
            itemsInGroup.add(ShipmentItem.getByPKey(Long.parseLong(itemPKeysCSV[i])));
        }

        return itemsInGroup;
    }

    /**
     * executeSingle returns the first matching row, or null when none matches, and both public
     * callers check for null.
     */
    private static StopItemGroup getStopItemGroupForStopAndUniqueKey(Stop stop, String uniqueKey) {
        return new Select()
                .from(StopItemGroup.class)
                .where("StopPKey = ? and UniqueKey = ?",
                        stop.pKey,
                        uniqueKey)
                .executeSingle();
    }
}
