/*
 * Stores processed stop exceptions in their own table, reusing the StopException fields, and
 * queries them by the stop's pKey. The queries either test whether any rows exist or list them
 * newest first by AddedOn.
 */
package com.belritra.mobile1.model.data;

import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.belritra.mobile1.model.data.transactions.StopException;

import java.util.List;

@Table(name = "StopExceptionProcessed")
public class StopExceptionProcessed extends StopException {

    public static boolean hasExceptionsFor(Stop stop) {
        return new Select().from(StopExceptionProcessed.class).where("StopPKey=?", stop.pKey).exists();
    }

    public static List<StopExceptionProcessed> get(Stop stop) {
        return new Select().from(StopExceptionProcessed.class)
                .where("StopPKey = ?", stop.pKey)
                .orderBy("AddedOn DESC")
                .execute();
    }
}
