/*
 * Groups condition location codes under one condition transaction, linking them through
 * ShipmentItemConditionSetMap rows that are cascade-deleted with the set. Codes added through
 * setLocationCodes or addCode are staged in the in-memory locationCodeMaps list. They are written
 * only by saveAll, which saves the set first so the maps can reference it. Reading goes the other
 * way: getLocationCodes loads saved map rows from the database, not the staged list, and resolves
 * each one to a ConditionLocationCode.
 */
package com.belritra.mobile1.model.data;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.belritra.mobile1.model.data.transactions.ShipmentItemConditionTransaction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Table(name = "ShipmentItemConditionSets")
public class ShipmentItemConditionSet extends Model implements Serializable {

    /**
     * Deleting the parent condition transaction removes this set.
     */
    @Column(name = "ShipmentItemConditionTransaction", onDelete = Column.ForeignKeyAction.CASCADE)
    public ShipmentItemConditionTransaction shipmentItemCondition;

    /**
     * Staged map rows waiting for saveAll. The field is final, so the list is cleared and refilled
     * rather than replaced.
     */
    public final List<ShipmentItemConditionSetMap> locationCodeMaps = new ArrayList<>();

    public void saveAll() {
        save();
        Stream.of(locationCodeMaps)
                .forEach(Model::save);
    }

    /**
     * Reads persisted maps only, so codes that are staged but not yet saved are not returned.
     */
    public List<ConditionLocationCode> getLocationCodes() {
        return Stream.of(getShipmentItemConditionSetMaps())
                .map(locationCodeMap -> ConditionLocationCode.getByPKey(locationCodeMap.conditionLocationCodePKey))
                .collect(Collectors.toList());
    }

    /**
     * Replaces any staged maps. Nothing is written until saveAll.
     */
    public void setLocationCodes(List<ConditionLocationCode> locationCodes) {
        locationCodeMaps.clear();
        for (ConditionLocationCode locationCode : locationCodes) {
            ShipmentItemConditionSetMap shipmentItemConditionSetMap = new ShipmentItemConditionSetMap();
            shipmentItemConditionSetMap.shipmentItemConditionSet = this;
            shipmentItemConditionSetMap.conditionLocationCodePKey = locationCode.pKey;
            locationCodeMaps.add(shipmentItemConditionSetMap);
        }
    }

    private List<ShipmentItemConditionSetMap> getShipmentItemConditionSetMaps() {
        return getMany(ShipmentItemConditionSetMap.class, "ShipmentItemConditionSet");
    }

    /**
     * Joins the codes with ", " using each code's toString.
     */
    public String getDescription() {
        return TextUtils.join(", ", getLocationCodes());
    }

    @Override
    public String toString() {
        return getDescription();
    }

    public void addCode(ConditionLocationCode code) {
        ShipmentItemConditionSetMap shipmentItemConditionSetMap = new ShipmentItemConditionSetMap();
        shipmentItemConditionSetMap.shipmentItemConditionSet = this;
        shipmentItemConditionSetMap.conditionLocationCodePKey = code.pKey;
        locationCodeMaps.add(shipmentItemConditionSetMap);
    }

    /**
     * The copy is unsaved and has no parent transaction. It stages maps for the source's persisted
     * codes, so saving the copy creates new map rows.
     */
    public static ShipmentItemConditionSet copy(ShipmentItemConditionSet conditionSet) {
        ShipmentItemConditionSet shipmentItemConditionSet = new ShipmentItemConditionSet();
        shipmentItemConditionSet.setLocationCodes(conditionSet.getLocationCodes());
        return shipmentItemConditionSet;
    }

}
