/*
 * The states a pallet can take: open, unpacked or sealed.
 */
package com.belritra.mobile1.model;

public enum PalletStatus {
    Open,
    UnPacked,
    Sealed;


}
