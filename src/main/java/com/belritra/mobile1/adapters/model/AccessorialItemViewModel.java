package com.belritra.mobile1.adapters.model;

import java.io.Serializable;

/**
 * Holds one accessorial's display values and permission flags; the flags and key are boxed types,
 * so they can be null.
 */
public class AccessorialItemViewModel implements Serializable {

    public long stopPKey;
    public String accessorialName;
    public Long accessorialPKey;
    public int maxValue;
    public String unit;
    public int quantity;
    public Boolean canAdd;
    public Boolean canView;
    public Boolean canDelete;
    public Boolean canEdit;

}
