/*
 * Links a shipment number to a Route row, and deletes of that Route cascade to these rows.
 * toString yields the bare shipment number, so lists of these objects display as numbers.
 */
package com.belritra.mobile1.model.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "FailedShipmentRouteMaps")
public class FailedShipmentRouteMap extends Model {

    @Column(name = "Route", onDelete = Column.ForeignKeyAction.CASCADE)
    public Route route;

    @Column(name = "ShipmentNumber")
    public String shipmentNumber;

    public FailedShipmentRouteMap() {
    }

    public FailedShipmentRouteMap(String shipmentNumber) {
        this.shipmentNumber = shipmentNumber;
    }

    @Override
    public String toString() {
        return this.shipmentNumber;
    }
}
