/*
 * Field-only holder for one exception row, filled by StopExceptionGroupViewModel.mapFrom(Stop).
 */
package com.belritra.mobile1.adapters.model;

import java.util.Date;

public class StopExceptionItemViewModel {
    public Long id;
    public String exceptionTypeDescription;
    public String exceptionCategory;
    public Date addedOn;
    public String locationId;
    public boolean hasImage;
    public String imageFilePath;
    public boolean canAddImage;
}
