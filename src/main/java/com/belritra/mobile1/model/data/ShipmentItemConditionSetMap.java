/*
 * Join row linking a ShipmentItemConditionSet to one ConditionLocationCode by its pKey. It is
 * removed automatically when its set is deleted.
 */
package com.belritra.mobile1.model.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.Serializable;

@Table(name = "ShipmentItemConditionSetMaps")
public class ShipmentItemConditionSetMap extends Model implements Serializable {

    @Column(name = "ShipmentItemConditionSet", onDelete = Column.ForeignKeyAction.CASCADE)
    public ShipmentItemConditionSet shipmentItemConditionSet;

    /**
     * Stores the code's server key rather than a reference, so lookups go through
     * ConditionLocationCode.getByPKey.
     */
    @Column(name = "ConditionLocationCodePKey")
    public Long conditionLocationCodePKey;

}
