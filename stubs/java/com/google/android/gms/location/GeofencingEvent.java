// Stand-in for Play services' GeofencingEvent, written for this project: reads back the extras GeofencingApi puts on
// the app's PendingIntent.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {

    static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    static final String EXTRA_GEOFENCE_IDS = "com.google.android.location.intent.extra.geofence_ids";
    static final String EXTRA_ERROR_CODE = "com.google.android.location.intent.extra.error_code";

    private final int errorCode;
    private final int geofenceTransition;
    private final List<Geofence> triggeringGeofences = new ArrayList<>();

    private GeofencingEvent(Intent intent) {
        errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        geofenceTransition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        List<String> ids = intent.getStringArrayListExtra(EXTRA_GEOFENCE_IDS);
        if (ids != null) {
            for (String id : ids) {
                // Only the request id is rebuilt, so region, transition types and delay read as
                // zero, whereas Play services returns the full geofences.
                triggeringGeofences.add(new Geofence.Builder().setRequestId(id).build());
            }
        }
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return geofenceTransition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
