/*
 * Stores accessorial charges recorded for a stop and a shipment, each with an accessorial type
 * key, a quantity and add/delete/edit/view permission flags. Rows are queried by stop, by
 * shipment, by shipment and type, or by stop with Pending status. toAccessorialJson serializes
 * only the type key and the quantity. deleteEntry removes every row for a shipment and type pair.
 */
package com.belritra.mobile1.model.data.transactions;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.belritra.mobile1.model.TransactionStatus;
import com.belritra.mobile1.model.data.AccessorialTypes;
import com.belritra.mobile1.model.data.Stop;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "StopAccessorial")
public class StopAccessorial extends BaseTransaction {

    @Column(name = "StopPKey")
    public Long stopPKey;

    @Column(name = "AccessorialPKey")
    public Long accessorialPKey;

    @Column(name = "CanAdd")
    public Boolean canAdd;

    @Column(name = "CanDelete")
    public Boolean canDelete;

    @Column(name = "CanEdit")
    public Boolean canEdit;

    @Column(name = "CanView")
    public Boolean canView;

    /**
     * Primitive int, so a new row has a quantity of 0 until it is set.
     */
    @Column(name = "Quantity")
    public int Quantity;

    @Column(name = "ShipmentNumber")
    public String shipmentNumber;

    public AccessorialTypes getAccessorialType() {
        return AccessorialTypes.getByPKey(accessorialPKey);
    }

    public  static List<StopAccessorial> getForStop(Stop stop) {
        return new Select()
                .from(StopAccessorial.class)
                .where("StopPKey = ?", stop.pKey)
                .execute();
    }

    public static List<StopAccessorial> getForShipment(String shipmentNumber)
    {
        return new Select()
                .from(StopAccessorial.class)
                .where("ShipmentNumber = ?", shipmentNumber)
                .execute();
    }

    /**
     * True when at least one row exists for this shipment and accessorial type, whatever its stop
     * or status.
     */
    public static boolean hasAccessorialAdded(String shipmentNumber, Long accessorialPkey)
    {
        return StopAccessorial.getAccessorialForShipment(shipmentNumber, accessorialPkey).size() > 0;
    }

    public static List<StopAccessorial> getAccessorialForShipment(String shipmentNumber, Long pKey)
    {
        List<StopAccessorial> managedAccessorials = new Select()
                .from(StopAccessorial.class)
                .where("ShipmentNumber = ? AND AccessorialPKey = ?",
                        shipmentNumber, pKey)
                .execute();

        return managedAccessorials;
    }

    /**
     * Only rows with Pending status are returned.
     */
    public static List<StopAccessorial> getPendingForStop(Long stopPKey)
    {
        return new Select()
                .from(StopAccessorial.class)
                .where("StopPKey=? and TransactionStatus=?",
                        stopPKey, TransactionStatus.Pending.name())
                .execute();
    }

    /**
     * Uses org.json, whose put can throw JSONException; the key is spelled "AccessorialPkey".
     */
    public JSONObject toAccessorialJson() throws JSONException {
        return new JSONObject()
                .put("AccessorialPkey", accessorialPKey)
                .put("Quantity", Quantity);

    }

    public static void deleteEntry(String shipmentNumber, Long accessorialPKey)
    {
        // Removes all matching rows whatever their stop or status. AccessorialPkey still matches
        // the AccessorialPKey column because SQLite column names are case-insensitive.
        new Delete()
                .from(StopAccessorial.class)
                .where("ShipmentNumber = ? and AccessorialPkey=?",
                        shipmentNumber, accessorialPKey)
                .execute();
    }
}
