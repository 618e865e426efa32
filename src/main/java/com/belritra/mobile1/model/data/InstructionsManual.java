/*
 * Stores named instruction manual entries with a path and a type, each tied to a Shipment or a
 * ShipmentItem, and both links cascade on delete. The two overloads fetch the entries attached to
 * one shipment or one shipment item by its database id.
 */
package com.belritra.mobile1.model.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "InstructionsManual")
public class InstructionsManual extends Model {

    @Column(name = "Name")
    public String name;

    @Column(name = "Path")
    public String path;

    @Column(name = "Shipment", onDelete = Column.ForeignKeyAction.CASCADE)
    public Shipment shipment;

    @Column(name = "ShipmentItem", onDelete = Column.ForeignKeyAction.CASCADE)
    public ShipmentItem shipmentItem;

    @Column(name = "Type")
    public String type;


    /**
     * Filters by the shipment's ActiveAndroid row id, because the Shipment column stores that id;
     * the shipment must already be saved so that the id is set.
     */
    public static List<InstructionsManual> getInstructionsManualFor(Shipment shipment) {
        return new Select()
                .from(InstructionsManual.class)
                .where("Shipment=?", shipment.getId())
                .execute();
    }

    public static List<InstructionsManual> getInstructionsManualFor(ShipmentItem shipmentItem) {
        return new Select()
                .from(InstructionsManual.class)
                .where("ShipmentItem=?", shipmentItem.getId())
                .execute();
    }

}
