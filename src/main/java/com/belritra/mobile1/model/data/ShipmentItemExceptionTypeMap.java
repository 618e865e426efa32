/*
 * Associates an exception type, by its pKey, with a shipment. Rows are deleted with their shipment
 * through the cascading foreign key.
 */
package com.belritra.mobile1.model.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "ShipmentItemExceptionTypeMaps")
public class ShipmentItemExceptionTypeMap extends Model {

    @Column(name = "Shipment", onDelete = Column.ForeignKeyAction.CASCADE)
    public Shipment shipment;

    @Column(name = "ExceptionTypePKey")
    public Long exceptionTypePKey;

    /**
     * No-argument constructor needed by ActiveAndroid, which instantiates rows when loading query
     * results.
     */
    public ShipmentItemExceptionTypeMap() {
    }

    public ShipmentItemExceptionTypeMap(long exceptionTypePKey) {
        this.exceptionTypePKey = exceptionTypePKey;
    }
}
