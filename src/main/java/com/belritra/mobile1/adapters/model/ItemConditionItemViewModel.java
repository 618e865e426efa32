/*
 * Holds one condition row's display text, location codes, image references and time, with checks
 * for whether location codes or images exist.
 */
package com.belritra.mobile1.adapters.model;

import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.ImageIdentifier;

import java.util.ArrayList;
import java.util.Date;

public class ItemConditionItemViewModel {

    public String exceptionType;
    public String category;
    public String locationId;
    public String trackingNumber;
    public String stockKeepingUnit;
    public String locationSets;
    public ArrayList<ImageIdentifier> imagePaths;
    public Date timestamp;

    public boolean hasLocationSets(){
        return !Utility.isNullOrEmpty(locationSets);
    }

    public boolean hasImage(){
        // imagePaths must be set before this call, because size() is read directly.
        return imagePaths.size() > 0;
    }

}
