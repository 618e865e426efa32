/*
 * Marker type for item models, adding nothing to its parent.
 */
package com.belritra.mobile1.adapters.model;

public interface IItemViewModel extends IShipmentItemViewModel {
}
