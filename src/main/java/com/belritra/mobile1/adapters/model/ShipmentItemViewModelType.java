/*
 * Kinds of rows in the shipment item list; PalletViewModel.getType reports Pallet.
 */
package com.belritra.mobile1.adapters.model;

public enum ShipmentItemViewModelType {
    CombinedItem,
    Item,
    Pallet
}
