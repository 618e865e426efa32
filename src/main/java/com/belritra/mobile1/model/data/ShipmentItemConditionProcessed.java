/*
 * Stores item conditions in their own ShipmentItemConditionProcessed table, reusing the fields of
 * ShipmentItemCondition and adding a server PKey and a location-code string. Static queries fetch
 * the conditions for an item, optionally restricted to a set of location ids, newest first.
 * Another query checks for a missing-type condition at one location. Images are looked up by this
 * record's server PKey rather than its local id, and getLocationCodes returns the stored string
 * as-is.
 */
package com.belritra.mobile1.model.data;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.belritra.mobile1.model.data.transactions.ShipmentItemCondition;
import com.belritra.mobile1.model.data.transactions.ShipmentItemConditionImageTransaction;

import java.util.Collections;
import java.util.List;

@Table(name = "ShipmentItemConditionProcessed")
public class ShipmentItemConditionProcessed extends ShipmentItemCondition {

    @Column(name = "PKey")
    public Long pKey;

    @Column(name = "LocationCodeSets")
    public String locationCodeSets;

    /**
     * Links images through ConditionPKey, matched against this condition's server pKey.
     */
    @Override
    public List<ShipmentItemConditionImageTransaction> getImages() {
        return new Select().from(ShipmentItemConditionImageTransaction.class).
                where("ConditionPKey = ?", pKey).execute();
    }

    public static List<ShipmentItemConditionProcessed> getForItem(Long shipmentItemPKey) {
        return new Select().from(ShipmentItemConditionProcessed.class)
                .where("ShipmentItemPKey=?", shipmentItemPKey)
                .orderBy("AddedOn DESC")
                .execute();
    }

    public static ShipmentItemConditionProcessed getById(Long id) {
        return new Select().from(ShipmentItemConditionProcessed.class).where("Id=?", id).executeSingle();
    }

    public static List<ShipmentItemConditionProcessed> getForLocations(Long shipmentItemPKey, String[] locationIds) {
        // Location ids are bound as arguments, one placeholder each
        String placeholders = TextUtils.join(",", Collections.nCopies(locationIds.length, "?"));
        // The item key goes first to match the leading ShipmentItemPKey placeholder. For two
        // location ids, the arguments are [itemPKey, id1, id2] against "?,?".
        Object[] arguments = new Object[locationIds.length + 1];
        arguments[0] = shipmentItemPKey;
        System.arraycopy(locationIds, 0, arguments, 1, locationIds.length);
        return new Select().from(ShipmentItemConditionProcessed.class)
                .where(String.format("ShipmentItemPKey=? AND LocationId IN (%s)", placeholders),
                        arguments)
                .orderBy("AddedOn DESC")
                .execute();
    }

    @Override
    public String getLocationCodes() {
        return locationCodeSets;
    }

    /**
     * whereClause is used whole as the WHERE text.
     */
    public static void deleteWhere(StringBuilder whereClause) {
        new Delete().from(ShipmentItemConditionProcessed.class)
                .where(whereClause.toString())
                .execute();
    }

    /**
     * Matches the missing exception type's pKey together with the item and one location id. exists
     * stops at the first matching row.
     */
    public static boolean hasMissingItemConditionFor(Long shipmentItemPKey, String locationId) {
        ExceptionType missingExceptionType = ExceptionType.getMissingType();
        return new Select().from(ShipmentItemConditionProcessed.class)
                .where("ExceptionTypePKey=? AND ShipmentItemPKey=? AND LocationId=?",
                        missingExceptionType.pKey,
                        shipmentItemPKey,
                        locationId)
                .exists();
    }
}
