/*
 * Links a Stop to a reason type key for being outside the service window, with isEarlyReasonType
 * marking whether it is an early reason type. Rows are deleted along with their Stop row, and the
 * two-argument constructor leaves stop null until it is assigned.
 */
package com.belritra.mobile1.model.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "StopOutsideServiceWindowReasonTypeMaps")
public class StopOutsideServiceWindowReasonTypeMap extends Model {

    @Column(name = "Stop", onDelete = Column.ForeignKeyAction.CASCADE)
    public Stop stop;

    @Column(name = "ExceptionTypePKey")
    public Long exceptionTypePKey;

    @Column(name = "IsEarlyReasonType")
    public boolean isEarlyReasonType;

    public StopOutsideServiceWindowReasonTypeMap() {
        super();
    }

    public StopOutsideServiceWindowReasonTypeMap(Long pKey, boolean isEarly) {
        super();
        this.exceptionTypePKey = pKey;
        this.isEarlyReasonType = isEarly;
    }
}
