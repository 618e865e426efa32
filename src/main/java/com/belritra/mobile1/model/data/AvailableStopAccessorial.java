/*
 * Links stops to the accessorial types allowed on them, with per-stop permission flags. It answers
 * which accessorials a stop may add and whether a given one is available.
 */
package com.belritra.mobile1.model.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "AvailableStopAccessorial")
public class AvailableStopAccessorial extends Model {

    @Column(name = "StopPKey")
    public Long stopPKey;

    @Column(name = "AccessorialPKey")
    public Long accessorialPKey;

    @Column(name = "CanView")
    public Boolean canView;

    @Column(name = "CanAdd")
    public Boolean canAdd;

    @Column(name = "CanEdit")
    public Boolean canEdit;

    @Column(name = "CanDelete")
    public Boolean canDelete;

    /**
     * Looks the type up again on every call, and returns null when no AccessorialTypes row has
     * this key.
     */
    public AccessorialTypes getAccessorialType() {
        return AccessorialTypes.getByPKey(accessorialPKey);
    }

    /**
     * Returns only rows whose CanAdd flag is true, so view-only entries are left out.
     */
    public static List<AvailableStopAccessorial> getForStop(Stop stop) {
        return new Select()
                .from(AvailableStopAccessorial.class)
                .where("StopPKey = ? AND canAdd = ?", stop.pKey, true)
                .execute();
    }

    public static boolean isAccessorialApplicable(Stop stop, Long accessorialsPKeys) {
        List<AvailableStopAccessorial> stopAccessorials = new Select()
                .from(AvailableStopAccessorial.class)
                .where("stopPKey = ? AND AccessorialPKey = ?", stop.pKey, accessorialsPKeys)
                .execute();

        // True when at least one row pairs the stop with the accessorial, whatever its permission
        // flags.
        return stopAccessorials.size() > 0;
    }
}
