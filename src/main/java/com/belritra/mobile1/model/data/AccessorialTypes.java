/*
 * An ActiveAndroid row for one accessorial type, looked up by server key. It holds the server key,
 * stop type, name, maximum value, unit and view/add/edit/delete permissions.
 */
package com.belritra.mobile1.model.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.io.Serializable;

@Table(name = "AccessorialTypes")
public class AccessorialTypes extends Model implements Serializable {

    @Column(name = "pKey")
    public Long pKey;

    @Column(name = "StopType")
    public String stopType;

    @Column(name = "AccessorialName")
    public String accessorialName;

    @Column(name = "MaxValue")
    public int maxValue;

    @Column(name = "Unit")
    public String unit;

    @Column(name = "CanView")
    public Boolean canView;

    @Column(name = "CanAdd")
    public Boolean canAdd;

    @Column(name = "CanEdit")
    public Boolean canEdit;

    @Column(name = "CanDelete")
    public Boolean canDelete;

    /**
     * The query says PKey while the column is declared pKey. SQLite column names ignore case, so
     * they match. Returns null when no row has the key.
     */
    public static AccessorialTypes getByPKey(Long pKey) {
        return new Select()
                .from(AccessorialTypes.class)
                .where("PKey=?", pKey)
                .executeSingle();
    }
}
