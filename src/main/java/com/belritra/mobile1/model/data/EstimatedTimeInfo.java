/*
 * Stores one estimated-time record per stop in an ActiveAndroid table and offers two lookups: one
 * by stop key, and one for all records flagged as allowed to start an en-route pre-call.
 */
package com.belritra.mobile1.model.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.Date;
import java.util.List;

@Table(name = "EstimatedTimeInformation")
public class EstimatedTimeInfo extends Model {
    /**
     * Unique with REPLACE, so saving a record whose StopPKey already exists replaces the old row
     * and leaves at most one row per stop.
     */
    @Column(name = "StopPKey", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public Long stopPKey;

    @Column(name = "CanInitiateEnRoutePreCall")
    public boolean canInitiateEnRoutePreCall;

    @Column(name = "CallingWindowIntervalStart")
    public Integer callingWindowIntervalStart;

    @Column(name = "CallingWindowIntervalEnd")
    public Integer callingWindowIntervalEnd;

    @Column(name = "EstimatedTimeOfArrival")
    public Date estimatedTimeOfArrival;

    @Column(name = "EstimatedTimeOfDeparture")
    public Date estimatedTimeOfDeparture;

    @Column(name = "LastEnRoutePreCallMadeForEta")
    public Date lastEnRoutePreCallMadeForEta;

    /**
     * Returns the row for the given stop, or null when executeSingle finds none.
     */
    public static EstimatedTimeInfo getByStopPKey(long stopPKey) {
        return new Select()
                .from(EstimatedTimeInfo.class)
                .where("StopPKey=?", stopPKey)
                .executeSingle();
    }

    /**
     * Returns every row whose pre-call flag is set, and an empty list when none are.
     */
    public static List<EstimatedTimeInfo> getEligibleForPreCall() {
        return new Select()
                .from(EstimatedTimeInfo.class)
                .where("CanInitiateEnRoutePreCall = ?", true)
                .execute();
    }
}
