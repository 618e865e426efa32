/*
 * Pallet edit actions, each carrying a fixed integer code: AddItem is 0 and RemoveItem is 1.
 */
package com.belritra.mobile1.model;

public enum ModifyPalletAction {
    AddItem(0),
    RemoveItem(1);

    private final int value;

    ModifyPalletAction(int numVal) {
        this.value = numVal;
    }

    public int getValue() {
        return value;
    }
}
