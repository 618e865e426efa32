package com.belritra.mobile1.model;

/**
 * Three scan states a shipment item can be in.
 */
public enum ShipmentItemStatus {
    NotScanned, PartiallyScanned, Scanned
}
