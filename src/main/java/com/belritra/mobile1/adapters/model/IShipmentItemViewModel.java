/*
 * Common contract for list entries: a kind tag and pairwise ordering.
 */
package com.belritra.mobile1.adapters.model;

public interface IShipmentItemViewModel {

    ShipmentItemViewModelType getType();
    int compare(IShipmentItemViewModel o);
}
