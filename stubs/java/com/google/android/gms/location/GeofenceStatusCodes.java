// Stand-in for Play services' GeofenceStatusCodes, written for this project.
package com.google.android.gms.location;

public final class GeofenceStatusCodes {

    public static final int SUCCESS = 0;
    public static final int GEOFENCE_NOT_AVAILABLE = 1000;
    public static final int GEOFENCE_TOO_MANY_GEOFENCES = 1001;
    public static final int GEOFENCE_TOO_MANY_PENDING_INTENTS = 1002;

    private GeofenceStatusCodes() {
    }

    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case SUCCESS:
                return "SUCCESS";
            case GEOFENCE_NOT_AVAILABLE:
                return "GEOFENCE_NOT_AVAILABLE";
            case GEOFENCE_TOO_MANY_GEOFENCES:
                return "GEOFENCE_TOO_MANY_GEOFENCES";
            case GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return "GEOFENCE_TOO_MANY_PENDING_INTENTS";
            // Codes not listed above, including common ones Play services would name, come back as
            // unknown here.
            default:
                return "unknown status code: " + statusCode;
        }
    }
}
