/*
 * Records pallet ids used on a shipment, with rows deleted along with their shipment. Both queries
 * match on the shipment's local row id, so the shipment must already be saved for them to find
 * anything.
 */
package com.belritra.mobile1.model.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "ShipmentUsedPallet")
public class ShipmentUsedPallet extends Model {

    @Column(name = "Shipment", onDelete = Column.ForeignKeyAction.CASCADE)
    public Shipment shipment;

    @Column(name = "PalletId")
    public String palletId;

    public static List<ShipmentUsedPallet> getPalletsFor(Shipment shipment) {
        return new Select().from(ShipmentUsedPallet.class)
                .where("Shipment=?",shipment.getId())
                .execute();
    }

    /**
     * Pallet ids are compared case-insensitively, and palletId must not be null.
     */
    public static boolean palletExistsFor(Shipment shipment, String palletId) {
        return new Select().from(ShipmentUsedPallet.class)
                .where("Shipment=? AND LOWER(palletId)=?", shipment.getId(), palletId.toLowerCase())
                .exists();
    }

}
