package com.belritra.mobile1.adapters.model;

/**
 * One checkbox row of the "confirm missing items" dialog. The tag is the shipment item key as
 * text.
 */
public class MissingItemViewModel {
    private final String text;
    private final Long shipmentItemPKey;
    private boolean checked;

    public MissingItemViewModel(String text, Long shipmentItemPKey) {
        this.text = text;
        this.shipmentItemPKey = shipmentItemPKey;
    }

    public String getText() {
        return text;
    }

    public String getTag() {
        return String.valueOf(shipmentItemPKey);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
