/*
 * Immutable title/value row for shipment detail screens, with a layout type, an icon resource id
 * and a clickable flag. All constructors chain to the five-argument one. Forms with an icon
 * default to clickable, forms without one use icon 0 and are not clickable unless told so, and the
 * two- and three-argument forms without a type use TitleAndSubText.
 */
package com.belritra.mobile1.adapters.model;

public class ShipmentDetailViewModel {
    public final String title;
    public final String value;
    public final ShipmentDetailViewModelType type;
    public final int icon;
    public final boolean clickable;

    public ShipmentDetailViewModel(String title, String value, ShipmentDetailViewModelType type, int icon, boolean clickable) {
        this.title = title;
        this.value = value;
        this.type = type;
        this.icon = icon;
        this.clickable = clickable;
    }

    public ShipmentDetailViewModel(String title, String value, ShipmentDetailViewModelType type, int icon) {
        this(title, value, type, icon, true);
    }

    public ShipmentDetailViewModel(String title, String value, ShipmentDetailViewModelType type) {
        this(title, value, type, 0, false);
    }

    public ShipmentDetailViewModel(String title, String value) {
        this(title, value, ShipmentDetailViewModelType.TitleAndSubText);
    }
    public ShipmentDetailViewModel(String title, String value, boolean clickable) {
        this(title, value, ShipmentDetailViewModelType.TitleAndSubText, 0, clickable);
    }

    public enum ShipmentDetailViewModelType {
        TitleAndSubText,
        TitleAndSubTextAndIcon1,
        TitleAndSubTextAndIcon2
    }
}
