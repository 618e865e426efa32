/*
 * Stores which stops of a route are merged into one group, as a text list of stop keys in
 * CombinedStops, one row per group. saveStopGroup first takes the second stop out of any group
 * that holds it. It then adds that stop to the first stop's group, creating the group when there
 * is none, and clears the matching StopUnGroupTransaction rows. getForStop finds a stop's group,
 * and deleteStopPKey removes one key and deletes the row once its list is empty.
 */
package com.belritra.mobile1.model.data.transactions;

import com.activeandroid.annotation.Column;
import com.activeandroid.query.Select;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.data.Stop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@com.activeandroid.annotation.Table(name = "StopGroupTransactions")
public class StopGroupTransaction extends BaseTransaction {

    /**
     * Route of the group, which scopes getAllGroups and getForStop.
     */
    @Column(name = "RoutePKey")
    public Long routePKey;


    @Column(name = "CombinedStops")
    public String combinedStops = "";



    /*
    * Moves anotherStop into the group of stop and removes both from any ungroup transactions.
    *
    */
    public static void saveStopGroup(Stop stop, Stop anotherStop){
        // This compares references, so two distinct Stop objects with the same key pass this
        // check.
        if( stop == anotherStop) return;

        // anotherStop leaves its old group first, so it never ends up listed in two groups. A
        // group it leaves empty is deleted.
        StopGroupTransaction.deleteStop(anotherStop);

        StopGroupTransaction stopGroupTransaction = getForStop(stop);
        List<Long> stopsPkeys = new ArrayList<>();
        if(stopGroupTransaction ==  null){
            // New group: a fixed-size list holding only stop's key, with the route taken from
            // stop.
            stopsPkeys = Arrays.asList(stop.pKey);
            stopGroupTransaction = new StopGroupTransaction();
            stopGroupTransaction.routePKey = stop.routePKey;
        }else{
            // Existing group: its parsed keys, which already include stop.
            stopsPkeys.addAll(Utility.getValues(stopGroupTransaction.combinedStops));
        }


        // Every key of the resulting group, anotherStop's included, is removed from the ungroup
        // transactions.
        StopUnGroupTransaction.deleteStopPKeys(Arrays.asList(anotherStop.pKey));
        StopUnGroupTransaction.deleteStopPKeys(stopsPkeys);
        String newCombinedString = Utility.getSortedString(Utility.join(stopsPkeys,Arrays.asList(anotherStop.pKey)));

        stopGroupTransaction.combinedStops = newCombinedString;

        stopGroupTransaction.save();
    }

    public static List<StopGroupTransaction> getAllGroups(Long routePKey){
        return  new Select()
                .from(StopGroupTransaction.class)
                .where("RoutePKey = ?",routePKey)
                .execute();
    }

    /**
     * Substring match on the key list, so key 12 also finds a group holding 112 or 120; the first
     * row that holds the whole key is returned.
     */
    public static StopGroupTransaction getForStop(Stop stop){

        String value = "%" + stop.pKey.toString() + "%";
        List<StopGroupTransaction> stopGroupTransactions = new Select()
                .from(StopGroupTransaction.class)
                .where("CombinedStops LIKE ? AND RoutePKey = ?",value, stop.routePKey)
                .execute();
        for (StopGroupTransaction stopGroupTransaction : stopGroupTransactions) {
            // Exact key check after the LIKE prefilter.
            if (Utility.getValues(stopGroupTransaction.combinedStops).contains(stop.pKey)) return stopGroupTransaction;
        }
        return null;
    }

    public  static void deleteStop(Stop stop) {
        StopGroupTransaction stopGroupTransaction = getForStop(stop);
        // A stop in no group leaves the table unchanged.
        if(stopGroupTransaction != null) stopGroupTransaction.deleteStopPKey(stop.pKey);
    }

    public static boolean isGrouped(Stop stop){
        StopGroupTransaction stopGroupTransaction = getForStop(stop);
        return  stopGroupTransaction != null;
    }

    /**
     * Only the whole key is removed, with the space before it, so removing 12 from " 12 112"
     * leaves " 112"; double spaces are collapsed once.
     */
    public void deleteStopPKey(Long stopPKey) {
        combinedStops = combinedStops.replaceAll("(^|\\s)" + stopPKey.toString() + "(?=\\s|$)","");
        combinedStops = combinedStops.replace("  "," ");
        // The row is saved before the emptiness check, so an emptied list is written once and then
        // the row is deleted.
        save();

        if(combinedStops.trim().equalsIgnoreCase("")) delete();
    }

}
