/*
 * Maps a Stop and a StopStatus to a shipment status code in the StopJobStatusFlows table. Rows are
 * deleted along with their Stop row.
 */
package com.belritra.mobile1.model.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.belritra.mobile1.model.StopStatus;

@Table(name = "StopJobStatusFlows")
public class StopShipmentStatusMap extends Model {

    @Column(name = "Stop", onDelete = Column.ForeignKeyAction.CASCADE)
    public Stop stop;

    @Column(name = "StopStatus")
    public StopStatus stopStatus;

    @Column(name = "ShipmentStatusCode")
    public String shipmentStatusCode;


    /**
     * Matches the Stop column against the Stop's row id from getId() and the StopStatus column
     * against the enum's name() text. It returns the first match, or null when none exists.
     */
    public static StopShipmentStatusMap getStatusFlow(Stop stop, StopStatus stopStatus) {
        return new Select().from(StopShipmentStatusMap.class).where("Stop=? AND StopStatus=?", stop.getId(),
                stopStatus.name()).executeSingle();
    }
}
