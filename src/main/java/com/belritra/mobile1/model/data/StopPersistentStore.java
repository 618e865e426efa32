/*
 * Keeps one record per stop pKey of whether an attempt at that stop failed. setAttemptFailed gets
 * the existing row through createOrFetchFor or starts a new one, then sets the flag and saves it.
 */
package com.belritra.mobile1.model.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

@Table(name = "StopPersistentStore")
public class StopPersistentStore extends Model {

    @Column(name = "StopPKey")
    public long stopPKey;

    @Column(name = "AttemptFailed")
    public Boolean attemptFailed;

    /**
     * Returns the saved row when one exists. Otherwise it returns an unsaved instance with only
     * stopPKey set and attemptFailed null, which persists only once save is called.
     */
    public static StopPersistentStore createOrFetchFor(Long stopPKey) {
        StopPersistentStore stopPersistentStore = getForStop(stopPKey);

        if (stopPersistentStore != null) {
            return stopPersistentStore;
        }

        StopPersistentStore newStopPersistentStore = new StopPersistentStore();
        newStopPersistentStore.stopPKey = stopPKey;

        return newStopPersistentStore;
    }

    public static StopPersistentStore getForStop(Long stopPKey) {
        return new Select().from(StopPersistentStore.class).where("StopPKey=?", stopPKey).executeSingle();
    }

    public static void setAttemptFailed(Long stopPKey) {
        StopPersistentStore stopPersistentStore = StopPersistentStore.createOrFetchFor(stopPKey);
        stopPersistentStore.attemptFailed = true;
        stopPersistentStore.save();
    }

    /**
     * The whereClause goes into the delete with no bound arguments, so it must be a complete SQL
     * condition.
     */
    public static void deleteWhere(String whereClause) {
        new Delete().from(StopPersistentStore.class).where(whereClause).execute();
    }
}
