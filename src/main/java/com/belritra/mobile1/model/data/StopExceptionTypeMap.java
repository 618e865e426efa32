/*
 * Links a Stop to one exception type key, one row per pair, and deletes its rows when their Stop
 * row is deleted. The one-argument constructor leaves stop null until it is assigned.
 */
package com.belritra.mobile1.model.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "StopExceptionTypeMaps")
public class StopExceptionTypeMap extends Model {

    @Column(name = "Stop", onDelete = Column.ForeignKeyAction.CASCADE)
    public Stop stop;

    @Column(name = "ExceptionTypePKey")
    public Long exceptionTypePKey;

    public StopExceptionTypeMap() {
        super();
    }

    public StopExceptionTypeMap(Long pKey) {
        super();
        this.exceptionTypePKey = pKey;
    }
}
