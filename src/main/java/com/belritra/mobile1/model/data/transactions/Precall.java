/*
 * Holds precall records for each stop in the Precall table. It supports lookup by stop, bulk save,
 * and bulk delete for a set of stops through a generated IN clause.
 */
package com.belritra.mobile1.model.data.transactions;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.belritra.mobile1.model.data.Stop;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Table(name = "Precall")
public class Precall extends Model {

    public Precall() {
        super();
    }

    @Column(name = "Type")
    public String type;

    @Column(name = "Updated")
    public Date updated;

    @Column(name = "StopPKey")
    public Long stopPKey;

    @Column(name = "Message")
    public String message;

    @Column(name = "Result")
    public String result;

    /**
     * Returns every precall whose StopPKey equals the stop's key, which may be an empty list.
     */
    public static List<Precall> getForStop(Stop stop) {
        return new Select()
                .from(Precall.class)
                .where("StopPKey = ?", stop.pKey)
                .execute();
    }

    public String getType() {
        return this.type;
    }

    public static void deleteEntitiesForPrecallHistory(List<Long> stopPkeys) {
        String whereClause = getStopsWhereClauseFor(stopPkeys);
        new Delete().from(Precall.class)
                .where(whereClause)
                .execute();
    }

    /**
     * Every key is followed by a comma, and the closing -1 absorbs the last comma and keeps the
     * list non-empty: [5, 7] gives "StopPKey IN (5,7,-1)", and an empty list gives "StopPKey IN
     * (-1)".
     */
    public static String getStopsWhereClauseFor(List<Long> stopPkeys) {
        StringBuilder stopClause = new StringBuilder("StopPKey IN (");
        for (Long pkey : stopPkeys) {
            stopClause.append(String.format("%d,", pkey));
        }
        stopClause.append("-1)");

        return stopClause.toString();
    }

    /**
     * Saves each precall in list order, with one save call per element.
     */
    public static void savePrecalls(ArrayList<Precall> alPrecalls) {
        for (Precall precalls : alPrecalls) {
            precalls.save();
        }
    }
}
