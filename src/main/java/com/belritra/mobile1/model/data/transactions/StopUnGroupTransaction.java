/*
 * Keeps one row whose combinedStops holds stop keys as a space-separated string. saveUnGroupStop
 * appends keys, and getAllStopPKeys hands the string to Utility.getValues to get a list of keys.
 * deleteStopPKeys strips keys out and deletes the row once nothing but whitespace remains.
 */
package com.belritra.mobile1.model.data.transactions;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.data.Stop;

import java.util.ArrayList;
import java.util.List;

@Table(name = "StopUnGroupTransactions")
public class StopUnGroupTransaction extends BaseTransaction {

    /**
     * Starts empty, and each key is prefixed by a space, so saving keys 12 then 7 gives " 12 7".
     */
    @Column(name = "combinedStops")
    public String combinedStops = "";


    /**
     * Reuses the row that is found or makes a new one. A key that is already present is appended
     * again.
     */
    public static void saveUnGroupStop(final Stop stop) {
        StopUnGroupTransaction unGroupTransaction = getUnGroupTransaction();
        if (unGroupTransaction == null) {
            unGroupTransaction = new StopUnGroupTransaction();
        }

        unGroupTransaction.combinedStops += " " + stop.pKey.toString();
        unGroupTransaction.save();
    }

    public static List<Long> getAllStopPKeys() {
        StopUnGroupTransaction unGroupTransaction = getUnGroupTransaction();
        return unGroupTransaction == null ? new ArrayList<Long>() : Utility.getValues(unGroupTransaction.combinedStops);
    }

    /**
     * There is no where clause, so if several rows exist this returns just one of them.
     */
    public static StopUnGroupTransaction getUnGroupTransaction() {
        return new Select().from(StopUnGroupTransaction.class).executeSingle();
    }

    public static void deleteStopPKeys(List<Long> stopPKeys) {
        StopUnGroupTransaction unGroupTransaction = getUnGroupTransaction();
        if(unGroupTransaction == null) {
            return;
        }

        for (Long pKey : stopPKeys) {
            // Only whole keys are removed, together with the space before them, and any double
            // space left is collapsed on the next line. Removing 12 from " 12 7" gives " 7".
            unGroupTransaction.combinedStops = unGroupTransaction.combinedStops.replaceAll("(^|\\s)" + pKey.toString() + "(?=\\s|$)", "");
            unGroupTransaction.combinedStops = unGroupTransaction.combinedStops.replace("  ", " ");
        }

        // The row is saved before the emptiness check, so an emptied row is written and then
        // deleted.
        unGroupTransaction.save();
        if(unGroupTransaction.combinedStops.trim().equalsIgnoreCase("")) {
            unGroupTransaction.delete();
        }
    }
}
