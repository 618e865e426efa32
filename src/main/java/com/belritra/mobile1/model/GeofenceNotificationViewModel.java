/*
 * Copies the alert fields from a Geofencable when constructed, so later changes to the source are
 * not reflected. The Uri constructor looks up the stop through RouteStore using the URI's string
 * form and delegates to the main constructor. title() fills a resource pattern with the alert
 * title.
 */
package com.belritra.mobile1.model;

import android.net.Uri;

import com.belritra.mobile1.R;
import com.belritra.mobile1.activities.ETrackApp;
import com.belritra.mobile1.framework.RouteStore;

public class GeofenceNotificationViewModel {

    public GeofenceNotificationViewModel(Geofencable geofencable) {

        this.uri = geofencable.getGeofencingUri();
        // The request id is the URI's string form, the same key the Uri constructor looks up.
        this.requestId = geofencable.getGeofencingUri().toString();
        this.notificationId = geofencable.getNotificationId();
        this.logPrintableIdentity = geofencable.getLogPrintableIdentity();
        this.alertTitle = geofencable.getGeofenceAlertTitle();
        this.message = geofencable.getGeofenceNotificationMessage();
        this.loadInOutScanEnabled = geofencable.loadInOutScanEnabled();
    }

    public GeofenceNotificationViewModel(Uri geofencingUri) {
        // If RouteStore returns null for this id, the delegated constructor throws
        // NullPointerException on its first call.
        this(RouteStore.getInstance().getStopByGeofenceRequestId(geofencingUri.toString()));
    }

    private String message;

    private String requestId;

    private Uri uri;

    /**
     * Read from app resources for each instance, before either constructor body runs, so the app
     * object must be available.
     */
    private final String title = ETrackApp.getApp().getResources().getString(R.string.geofence_arrive_title);

    private String alertTitle;

    private String logPrintableIdentity;

    private int notificationId;

    public boolean loadInOutScanEnabled;

    public String message() {
        return this.message;
    }

    public String requestId() {
        return this.requestId;
    }

    public Uri Uri() {
        return this.uri;
    }

    public String title() {
        // The resource string is a format pattern filled with alertTitle. For example, if the
        // pattern were "Arriving at %s" and alertTitle "Stop 4", the result would be "Arriving at
        // Stop 4".
        return String.format(title, alertTitle);
    }

    public String logPrintableIdentity() {
        return this.logPrintableIdentity;
    }

    public int notificationId() {
        return this.notificationId;
    }
}
