/*
 * Records which stop keys belong to a route's geofence entry, writing one row per addGeofenceId
 * call with the keys held as a single text field. getIdWithStopPKey finds a row by searching that
 * text. removeForRoutePKey clears the rows for one route, and deleteAll clears every row.
 */
package com.belritra.mobile1.model.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.belritra.mobile1.R;
import com.belritra.mobile1.activities.ETrackApp;
import com.belritra.mobile1.framework.Utility;

@Table( name ="GeofenceIdStore")
public class GeofenceIdStore extends Model {

    @Column (name = "StopPKeys")
    public String stopPKeys;

    @Column(name = "RoutePKey")
    public Long routePKey;

    /**
     * Matches the key's decimal digits anywhere in the StopPKeys text through a LIKE pattern, and
     * returns only the first matching row, or null.
     */
    public static GeofenceIdStore getIdWithStopPKey(long pKey) {
       return new Select()
               .from(GeofenceIdStore.class)
               .where("StopPKeys LIKE ?", "%" + String.valueOf(pKey) + "%")
               .executeSingle();
    }

    /**
     * Always inserts a new row; earlier rows for the same route stay until removeForRoutePKey
     * clears them.
     */
    public static void addGeofenceId(long routePKey, String stopPKeys) {
        GeofenceIdStore entry = new GeofenceIdStore();
        entry.stopPKeys = stopPKeys;
        entry.routePKey = routePKey;
        entry.save();
    }

    public static void removeForRoutePKey(long routePKey) {
        // Formats the log line from a string resource, with the route key as its argument, before
        // the rows are deleted.
        Utility.logInfo("ETrack_Geofence", String.format(ETrackApp.getApp().getResources().getString(R.string.log_removed_geofenceids), routePKey));
        new Delete().from(GeofenceIdStore.class).where("RoutePKey = ?", routePKey).execute();
    }

    public static void deleteAll() {
        new Delete().from(GeofenceIdStore.class).execute();
    }
}
