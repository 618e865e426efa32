/*
 * Contract for things that can be geofenced: a location and radius to watch, a URI identifying the
 * fence, and the titles, message and notification id used for its alert.
 */
package com.belritra.mobile1.model;

import android.location.Location;
import android.net.Uri;

public interface Geofencable {

    boolean shouldEnableGeofencing();

    String getLogPrintableIdentity();

    int getNotificationId();

    Location getGeofenceLocation();

    int getGeofenceRadius();

    /**
     * GeofenceNotificationViewModel uses this URI's string form as the request id.
     */
    Uri getGeofencingUri();

    String getGeofenceAlertTitle();

    String getGeofenceNotificationMessage();

    boolean loadInOutScanEnabled();
}
