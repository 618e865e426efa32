/*
 * Maps service rows that link a service to a stop, and loads them by stop or by service and stop
 * together. toString returns the description, so converting a Service to a string shows that text.
 */
package com.belritra.mobile1.model.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "Service")
public class Service extends Model {
    @Column(name = "StopPKey")
    public Long   stopPKey;
    @Column(name = "ServicePKey")
    public Long servicePKey;
    @Column(name = "ServiceDescription")
    public String serviceDescription;
    @Column(name = "SegmentAssociationPKey")
    public long   segmentAssociationPKey;

    /**
     * Inserting a row with an existing PKey replaces the old row rather than failing.
     */
    @Column(name = "PKey", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public Long pKey;

    /**
     * Returns a single match, or null when none exists.
     */
    public static Service getForServiceAndStop(long servicePkey, long stopPKey) {
        return new Select().from(Service.class)
                .where("ServicePKey = ? AND StopPKey = ?", servicePkey, stopPKey)
                .executeSingle();
    }

    public static List<Service> getForStop(Stop stop) {
        return new Select().from(Service.class).where("StopPKey = ?", stop.pKey).execute();
    }

    @Override
    public String toString() {
        return serviceDescription;
    }
}
