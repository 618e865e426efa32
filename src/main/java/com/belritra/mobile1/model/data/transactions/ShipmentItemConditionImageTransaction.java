/*
 * Keeps a database row for each image attached to a shipment item condition, with the image itself
 * stored as a file at filePath. create builds an unsaved Pending record whose path is derived from
 * its own timestamp and the condition's item key. deleteAll removes the file first and then the
 * row. The static helpers mark a row as processed, look it up or delete it by Id, and sweep all
 * processed rows together with their files.
 */
package com.belritra.mobile1.model.data.transactions;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.belritra.mobile1.model.TransactionStatus;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

@Table(name = "ShipmentItemConditionImageTransactions")
public class ShipmentItemConditionImageTransaction extends BaseTransaction implements Serializable {
    /**
     * With SET_NULL, deleting the referenced condition row clears this column instead of deleting
     * the image row.
     */
    @Column(name = "ShipmentItemConditionTransaction", onDelete = Column.ForeignKeyAction.SET_NULL)
    public ShipmentItemConditionTransaction condition;

    @Column(name = "AddedOn")
    public Date addedOn;

    @Column(name = "ConditionPKey")
    public Long conditionPKey;

    @Column(name = "FilePath")
    public String filePath;

    public static ShipmentItemConditionImageTransaction create(ShipmentItemConditionTransaction condition)
    {
        ShipmentItemConditionImageTransaction model = new ShipmentItemConditionImageTransaction();
        model.condition = condition;
        model.addedOn = new Date();
        // addedOn must be set before this line because the path is built from it; condition must
        // be non-null.
        model.filePath = ShipmentItemCondition.getDefaultFilePath(model.addedOn, condition.shipmentItemPKey);
        model.transactionStatus = TransactionStatus.Pending;
        return model;
    }

    /**
     * The file is deleted only if it exists, so a missing file still lets the row be removed; the
     * result of File.delete is not checked.
     */
    public void deleteAll()
    {
        File f = new File(filePath);
        if (f.exists())
        {
            f.delete();
        }

        this.delete();
    }

    /**
     * Expects a row with this Id to exist.
     */
    public static void setProcessed(long modelId)
    {
        ShipmentItemConditionImageTransaction model =
                ShipmentItemConditionImageTransaction.forId(modelId);
        model.transactionStatus = TransactionStatus.Processed;
        model.save();
    }

    public static ShipmentItemConditionImageTransaction forId(long modelId)
    {
        return new Select()
                .from(ShipmentItemConditionImageTransaction.class)
                .where("Id = ?", modelId)
                .executeSingle();
    }

    /**
     * Removes only the database row; unlike deleteAll it leaves the image file on disk.
     */
    public static void deleteForId(long modelId)
    {
        new Delete()
                .from(ShipmentItemConditionImageTransaction.class)
                .where("Id = ?", modelId)
                .execute();
    }

    /**
     * Processed rows are loaded one by one rather than bulk-deleted, so that deleteAll can also
     * remove each row's image file.
     */
    public static void deleteProcessed()
    {
        List<ShipmentItemConditionImageTransaction> models = new Select()
                .from(ShipmentItemConditionImageTransaction.class)
                .where("TransactionStatus = ?", TransactionStatus.Processed.name())
                .execute();
        for (ShipmentItemConditionImageTransaction model : models)
        {
            model.deleteAll();
        }
    }
}
