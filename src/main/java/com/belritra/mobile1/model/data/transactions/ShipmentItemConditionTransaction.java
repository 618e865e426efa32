/*
 * Stores a condition or exception that was recorded against a shipment item at a stop. Its status
 * moves from Pending to Processed, and it owns child condition sets and image records. create
 * fills in the keys from an exception type, an item and a stop, and saveAll saves the row before
 * linking its sets to it. toJson and toRejectedJson serialize the row, including nested
 * location-code sets and a Token holding the local row Id. The static queries find, mark or delete
 * rows by item, location, stop, Id or status, and deleteAll cascades to the images and their
 * files.
 */
package com.belritra.mobile1.model.data.transactions;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.annimon.stream.Stream;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.TransactionStatus;
import com.belritra.mobile1.model.data.ConditionLocationCode;
import com.belritra.mobile1.model.data.ExceptionType;
import com.belritra.mobile1.model.data.ShipmentItem;
import com.belritra.mobile1.model.data.ShipmentItemConditionSet;
import com.belritra.mobile1.model.data.Stop;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

@Table(name = "ShipmentItemConditionTransactions")
public class ShipmentItemConditionTransaction extends ShipmentItemCondition implements
        ITransaction, Serializable {
    @Column(name = "TransactionStatus")
    public TransactionStatus transactionStatus;

    @Column(name = "RANumber")
    public String RANumber;

    @Column(name = "IsItemRejected")
    public boolean isItemRejected;

    @Column(name = "StopPKey")
    public Long stopPKey;

    /**
     * Child sets are found through their ShipmentItemConditionTransaction column, which points at
     * this row's Id.
     */
    public List<ShipmentItemConditionSet> getShipmentItemConditionSets()
    {
        return getMany(ShipmentItemConditionSet.class, "ShipmentItemConditionTransaction");
    }

    /**
     * Ignores this instance and counts every row in the table that has the given status; it loads
     * the full rows only to count them.
     */
    @Override
    public int getCount(TransactionStatus status)
    {
        List<ShipmentItemConditionTransaction> conditionTransactions = new Select()
                .from(ShipmentItemConditionTransaction.class)
                .where("TransactionStatus = ? ", status.name())
                .execute();

        return conditionTransactions.size();
    }

    /**
     * Unlike hasMissingImage, this never reports a missing image once the row is processed.
     */
    @Override
    protected boolean isMissingImage()
    {
        return getExceptionType().requiresImage && !hasImage() && !isProcessed();
    }

    @Override
    public String getLocationCodes()
    {
        // Returns null, not an empty string, when there are no sets.
        List<ShipmentItemConditionSet> sets = getShipmentItemConditionSets();

        if (sets == null || sets.size() == 0)
            return null;

        // Each set's string form becomes a bullet line, e.g. sets A and B give "- A\n- B".
        return "- " + TextUtils.join("\n- ", sets);
    }

    @Override
    public boolean canDelete(Stop stop)
    {
        // Deletion is allowed only for pending rows whose exception type is not the missing type
        // and that belong to the stop's location.
        return isPending() && !getExceptionType().isMissingType && isSameLocation(stop);
    }

    public  boolean isPending()
    {
        return transactionStatus == TransactionStatus.Pending;
    }

    public boolean isProcessed()
    {
        return transactionStatus == TransactionStatus.Processed;
    }

    /**
     * Does nothing when no row has this Id.
     */
    public static void setProcessed(long modelId)
    {
        ShipmentItemConditionTransaction condition = ShipmentItemConditionTransaction.getById(modelId);
        if (condition != null)
        {
            condition.transactionStatus = TransactionStatus.Processed;
            condition.save();
        }
    }

    public boolean hasMissingImage()
    {
        return getExceptionType().requiresImage && !hasImage();
    }


    @Override
    public boolean canAssociateImage(Stop stop, ExceptionType exceptionType)
    {
        // Checks the requiresImage flag of the passed exceptionType, not the flag of this row's
        // own type.
        return isSameLocation(stop) && exceptionType.requiresImage && !isProcessed();
    }

    public void saveAll(List<ShipmentItemConditionSet> conditionSets)
    {
        // This row is saved first so it has an Id that each set's foreign key can reference before
        // the set is saved.
        this.save();

        for (ShipmentItemConditionSet itemConditionSet : conditionSets)
        {
            itemConditionSet.shipmentItemCondition = this;
            itemConditionSet.saveAll();
        }
    }

    /**
     * Returns an unsaved Pending row stamped with the current time; the caller must save it,
     * usually through saveAll.
     */
    public static  ShipmentItemConditionTransaction create(
            ExceptionType exceptionType,
            ShipmentItem shipmentItem,
            Stop stop)
    {
        ShipmentItemConditionTransaction model = new ShipmentItemConditionTransaction();
        model.transactionStatus = TransactionStatus.Pending;
        model.addedOn = new Date();
        model.exceptionTypePKey = exceptionType.pKey;
        model.locationId = stop.locationId;
        model.shipmentItemPKey = shipmentItem.pKey;
        model.segmentAssociationPKey = shipmentItem.segmentAssociationPKey;
        model.stopPKey = stop.pKey;

        return model;
    }

    /**
     * Matches on location id rather than stop key and deletes only pending rows, so processed
     * missing-item records are kept.
     */
    public static void deleteMissingItemConditionFor(Long itemPKey, String locationId)
    {
        ExceptionType exceptionType = ExceptionType.getMissingType();

        new Delete()
                .from(ShipmentItemConditionTransaction.class)
                .where("ExceptionTypePKey=? AND ShipmentItemPKey=? AND LocationId=? AND TransactionStatus=?",
                        exceptionType.pKey, itemPKey, locationId, TransactionStatus.Pending.name())
                .execute();
    }

    /**
     * Matches on stop key and on any status, unlike deleteMissingItemConditionFor.
     */
    public static boolean hasMissingItemConditionFor(Long shipmentItemPKey, Long stopPKey)
    {
        ExceptionType exceptionType = ExceptionType.getMissingType();

        return new Select()
                .from(ShipmentItemConditionTransaction.class)
                .where("ExceptionTypePKey=? AND ShipmentItemPKey=? AND StopPKey=?",
                        exceptionType.pKey, shipmentItemPKey, stopPKey)
                .exists();
    }

    public static void deleteProcessedTransactions()
    {
        new Delete()
                .from(ShipmentItemConditionTransaction.class)
                .where("TransactionStatus = ?", TransactionStatus.Processed.name())
                .execute();
    }


    /**
     * Results are newest first.
     */
    public static List<ShipmentItemConditionTransaction> getForItem(Long shipmentItemPKey)
    {
        return new Select()
                .from(ShipmentItemConditionTransaction.class)
                .where("ShipmentItemPKey=?", shipmentItemPKey)
                .orderBy("AddedOn DESC")
                .execute();
    }

    public static ShipmentItemConditionTransaction getById(Long modelId)
    {
        return new Select()
                .from(ShipmentItemConditionTransaction.class)
                .where("Id=?", modelId)
                .executeSingle();
    }

    /**
     * IsItemRejected is compared with 1 because the boolean column is stored as an integer in
     * SQLite.
     */
    public static boolean hasRejectedConditionFor(Long shipmentItemPKey)
    {
        return new Select()
                .from(ShipmentItemConditionTransaction.class)
                .where("ShipmentItemPKey=? AND IsItemRejected=1", shipmentItemPKey)
                .exists();
    }


    public static List<ShipmentItemConditionTransaction> getForLocations(Long shipmentItemPKey, String[] locationCodes)
    {
        // one bound placeholder per location id, after the item key
        String[] placeholders = new String[locationCodes.length];
        Arrays.fill(placeholders, "?");
        // For item 5 and codes {"A","B"}, placeholders join to "?,?" and args becomes [5,"A","B"],
        // giving "ShipmentItemPKey=? AND LocationId IN (?,?)".
        Object[] args = new Object[locationCodes.length + 1];
        args[0] = shipmentItemPKey;
        System.arraycopy(locationCodes, 0, args, 1, locationCodes.length);

        return new Select()
                .from(ShipmentItemConditionTransaction.class)
                .where(String.format("ShipmentItemPKey=? AND LocationId IN (%s)",
                        TextUtils.join(",", placeholders)),
                        args)
                .orderBy("AddedOn DESC")
                .execute();
    }

    /**
     * Each Id is looked up and saved on its own; Ids with no row are skipped by setProcessed.
     */
    public static void setAsProcessed(Set<Long> modelIds)
    {
        Stream.of(modelIds)
                .forEach( modelId -> ShipmentItemConditionTransaction.setProcessed(modelId));
    }

    @Override
    public List<ShipmentItemConditionImageTransaction> getImages()
    {
        return getMany(ShipmentItemConditionImageTransaction.class, "ShipmentItemConditionTransaction");
    }

    /**
     * Expects a row with this Id to exist.
     */
    public static void deleteAll(Long conditionId)
    {
        ShipmentItemConditionTransaction model =
                ShipmentItemConditionTransaction.getById(conditionId);
        model.deleteAll();
    }

    public void deleteAll()
    {
        // Images are removed first, while they are still linked to this row's Id and can be found
        // by getImages; each removes its own file too.
        for (ShipmentItemConditionImageTransaction imageTransaction : getImages())
        {
            imageTransaction.deleteAll();
        }
        this.delete();
    }

    /**
     * Returns Pending rows and rows with any other status except Processed.
     */
    public static List<ShipmentItemConditionTransaction> getUnProcessedTransactions()
    {
        return new Select()
                .from(ShipmentItemConditionTransaction.class)
                .where("TransactionStatus != ?", TransactionStatus.Processed.name())
                .execute();
    }

    public static List<ShipmentItemConditionTransaction> getPendingForItem(long shipmentItemPKey, String locationId)
    {
        return new Select()
                .from(ShipmentItemConditionTransaction.class)
                .where("ShipmentItemPKey = ? AND LocationId = ? AND TransactionStatus = ?",
                        shipmentItemPKey, locationId, TransactionStatus.Pending.name())
                .execute();

    }

    /**
     * Requires a saved row, because Token is built from getId(); the driver id and quantity
     * present in toJson are not included here.
     */
    public JSONObject toRejectedJson()
    {
        JSONObject jOverspecItem = new JSONObject();
        jOverspecItem.put("ExceptionTypePKey", this.exceptionTypePKey);
        jOverspecItem.put("ItemPKey", this.shipmentItemPKey);
        jOverspecItem.put("LocationCodes", getLocationSetsJson());
        jOverspecItem.put("RANumber", this.RANumber);
        jOverspecItem.put("AddedOn", Utility.getTimestampFrom(this.addedOn));
        jOverspecItem.put("Token", getId().toString());

        return jOverspecItem;
    }

    public JSONObject toJson()
    {
        JSONObject jOverspecItem = new JSONObject();
        jOverspecItem.put("AddedOn", Utility.getTimestampFrom(this.addedOn));
        // The driver id comes from the app settings at serialization time, not from the stored
        // row.
        jOverspecItem.put("DriverId", Settings.getInstance().getDriverId());
        jOverspecItem.put("ExceptionTypePKey", this.exceptionTypePKey);
        jOverspecItem.put("ItemPKey", this.shipmentItemPKey);
        jOverspecItem.put("LocationCodes", getLocationSetsJson());
        jOverspecItem.put("LocationId", this.locationId);
        // Quantity is read from the linked shipment item, which must resolve.
        jOverspecItem.put("Quantity", getShipmentItem().quantity);
        jOverspecItem.put("Token", getId().toString());

        return jOverspecItem;
    }

    /**
     * Builds one inner array of ConditionLocationCode pKeys per condition set, e.g. sets {1,2} and
     * {3} give [[1,2],[3]].
     */
    @SuppressWarnings("unchecked")
    private JSONArray getLocationSetsJson()
    {
        JSONArray jSets = new JSONArray();
        for (ShipmentItemConditionSet conditionSet : getShipmentItemConditionSets()) {
            JSONArray jSet = new JSONArray();
            for (ConditionLocationCode conditionLocationCode : conditionSet.getLocationCodes()) {
                jSet.add(conditionLocationCode.pKey);
            }
            jSets.add(jSet);
        }

        return jSets;
    }

    public static void deleteProcessedTransactions(List<Long> stopPKeys)
    {
        List<String> filterCodes = new ArrayList<>();
        for (long stopPKey : stopPKeys)
        {
            // Stops that are not found are skipped.
            Stop stop = Stop.getByPKey(stopPKey);
            if (stop != null)
            {
                filterCodes.add(stop.locationId);
            }
        }
        // Returns early so that an empty IN list is never built.
        if (filterCodes.size() == 0)
            return;

        // Location ids "L1" and "L2" give LocationId IN ("L1","L2"); this deletes processed rows
        // for those locations, whatever stop they were recorded at.
        String whereClause = String.format(
                "LocationId IN (\"%s\")",
                TextUtils.join("\",\"", filterCodes));
        deleteProcessedTransactionsWhere(whereClause);
    }

    private static void deleteProcessedTransactionsWhere(String whereClause)
    {
        // The two where calls are combined with AND by ActiveAndroid, so only processed rows that
        // match the clause are deleted.
        new Delete()
                .from(ShipmentItemConditionTransaction.class)
                .where("TransactionStatus=?", TransactionStatus.Processed.name())
                .where(whereClause)
                .execute();
    }


    /**
     * Returns an unsaved copy bound to the new item and stop, keeping the source's timestamp,
     * rejection flag, RA number and status; condition sets and images are not copied.
     */
    public static ShipmentItemConditionTransaction copyForItemAndStop(ShipmentItemConditionTransaction itemCondition, ShipmentItem item, Stop stop)
    {
        ShipmentItemConditionTransaction model =
                create(itemCondition.getExceptionType(), item, stop);
        model.addedOn = itemCondition.addedOn;
        model.isItemRejected = itemCondition.isItemRejected;
        model.RANumber = itemCondition.RANumber;
        model.transactionStatus = itemCondition.transactionStatus;

        return model;
    }
}
