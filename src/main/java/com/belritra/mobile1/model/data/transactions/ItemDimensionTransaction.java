/*
 * Records the measured length, width, height and weight of an item at a stop, plus driver,
 * location and time. Rows start Pending; callers later mark rows matching lists of item and stop
 * keys Processed and then delete them, using a where clause built by getWhereClause from the two
 * key lists.
 */
package com.belritra.mobile1.model.data.transactions;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.belritra.mobile1.framework.ItemDimension;
import com.belritra.mobile1.model.TransactionStatus;
import com.belritra.mobile1.model.data.Stop;

import java.util.Date;
import java.util.List;

@Table(name = "ItemDimensionTransactions")
public class ItemDimensionTransaction extends BaseTransaction
{
    @Column(name = "ItemPKey")
    public long itemPKey;

    @Column(name = "StopPKey")
    public long stopPKey;

    @Column(name = "AddedOn")
    public Date addedOn;

    @Column(name = "DriverId")
    public String driverId;

    @Column(name = "Length")
    public int length;

    @Column(name = "Width")
    public int width;

    @Column(name = "Height")
    public int height;

    @Column(name = "Weight")
    public int weight;

    @Column(name = "LocationId")
    public String locationId;

    public static ItemDimensionTransaction createNew(String driverId, Stop stop, long itemPKey, ItemDimension dimension)
    {
        // Builds the row without saving it; the caller must call save.
        ItemDimensionTransaction transaction = new ItemDimensionTransaction();
        transaction.driverId = driverId;
        transaction.stopPKey = stop.pKey;
        transaction.locationId = stop.locationId;
        transaction.itemPKey = itemPKey;
        transaction.addedOn = new Date();
        transaction.transactionStatus = TransactionStatus.Pending;
        transaction.setDimension(dimension);
        return transaction;
    }

    public static List<ItemDimensionTransaction> getForItem(long itemPKey)
    {
        // Newest measurement first.
        return new Select().from(ItemDimensionTransaction.class).where("ItemPKey = ?", itemPKey).orderBy("AddedOn DESC").execute();
    }

    public static ItemDimensionTransaction getFor(long itemPKey, long stopPKey)
    {
        // If several rows share the pair, executeSingle returns only one of them.
        return new Select().from(ItemDimensionTransaction.class).where("ItemPKey = ? AND StopPKey = ?", itemPKey, stopPKey).executeSingle();
    }

    public static List<ItemDimensionTransaction> getPendingForStop(Long stopPKey)
    {
        // Status is compared by its enum name, as stored.
        return new Select().from(ItemDimensionTransaction.class).where("StopPKey = ? AND TransactionStatus = ?", stopPKey, TransactionStatus.Pending.name()).execute();
    }

    public void setDimension(ItemDimension dimension)
    {
        length = dimension.length;
        width = dimension.width;
        height = dimension.height;
        weight = dimension.weight;
    }

    public String getLWHString()
    {
        // Length 10, width 20 and height 30 give 10 * 20 * 30; weight is left out.
        return String.format("%s * %s * %s", String.valueOf(length), String.valueOf(width), String.valueOf(height));
    }

    public static void setAsProcessed(List<Long> itemPKeys, List<Long> stopPKeys)
    {
        String whereClause = getWhereClause(itemPKeys, stopPKeys);
        List<ItemDimensionTransaction> transactions = getWhere(whereClause);

        for (ItemDimensionTransaction transaction : transactions)
        {
            transaction.transactionStatus = TransactionStatus.Processed;
            // Saved one by one; a failure partway leaves the earlier rows Processed.
            transaction.save();
        }
    }

    private static String getWhereClause(List<Long> itemPKeys, List<Long> stopPKeys)
    {
        // Each key is written with a trailing comma and -1 closes the list, so an empty list still
        // gives valid SQL such as StopPKey IN (-1).
        StringBuilder stopWhereClause = new StringBuilder("StopPKey IN (");
        for(Long stopPKey : stopPKeys)
            stopWhereClause.append(String.format("%d,", stopPKey));

        StringBuilder whereClause = new StringBuilder("ItemPKey IN (");
        for(Long itemPKey : itemPKeys)
            whereClause.append(String.format("%d,", itemPKey));
        stopWhereClause.append("-1)");
        // Items [5, 6] and stops [7] give ItemPKey IN (5,6,-1) AND StopPKey IN (7,-1); this
        // matches any listed item at any listed stop, not only the pairs at equal positions.
        whereClause.append("-1) AND ").append(stopWhereClause);

        return whereClause.toString();
    }

    private static List<ItemDimensionTransaction> getWhere(String whereClause)
    {
        return new Select().from(ItemDimensionTransaction.class).where(whereClause).execute();
    }

    public static void deleteAll(List<Long> itemPKeys, List<Long> stopPKeys)
    {
        // Deletes every row that matches both key lists, whatever its status.
        new Delete().from(ItemDimensionTransaction.class).where(getWhereClause(itemPKeys, stopPKeys)).execute();
    }

    public static void deleteProcessedTransactions()
    {
        // Clears all Processed rows regardless of item or stop.
        new Delete().from(ItemDimensionTransaction.class).where("TransactionStatus = ?", TransactionStatus.Processed.name()).execute();
    }

    public static void deleteFor(Long itemPKey, Long stopPKey)
    {
        // Removes every row for the pair, not just one.
        new Delete().from(ItemDimensionTransaction.class).where("ItemPKey = ? AND StopPKey = ?", itemPKey, stopPKey).execute();
    }

    public static boolean existsFor(long itemPKey, long stopPKey)
    {
        // True if at least one row has this item and stop.
        return new Select().from(ItemDimensionTransaction.class).where("ItemPKey = ? AND StopPKey = ?", itemPKey, stopPKey).exists();
    }

    public static void deleteProcessedTransactionsWhere(String whereClause)
    {
        // The caller's clause is raw SQL text with no bound arguments.
        new Delete().from(ItemDimensionTransaction.class).
                where("TransactionStatus=?", TransactionStatus.Processed.name()).
                where(whereClause).
                execute();
    }
}
