/*
 * Holds a shipment number and a route ID, both set once by the constructor and exposed only
 * through getters.
 */
package com.belritra.mobile1.adapters.model;

public class UnclosedShipmentViewModel {
    private String shipmentNumber;
    private String routeID;

    public UnclosedShipmentViewModel(String shipmentNumber, String routeID) {
        this.shipmentNumber = shipmentNumber;
        this.routeID = routeID;
    }

    public String getShipmentNumber() {
        return shipmentNumber;
    }

    public String getRouteID() {
        return routeID;
    }
}
