/*
 * Keeps Play Services geofences in step with the current driver's routes through one eagerly built
 * singleton. It owns a GoogleApiClient and tracks each route's fences under synclock. It
 * re-registers all of them when the client connects, when a download broadcast arrives or when a
 * caller asks. setAllGeofences drops the fences of routes the driver no longer has and rebuilds
 * each route's fences from RouteStore. activateGeofences then submits every tracked fence in one
 * request whose events go to GeofencingIntentService. A fence is removed only when the last known
 * location lies outside it, and activation needs the location permission and a connected client.
 */
package com.belritra.mobile1.framework;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.belritra.mobile1.activities.ETrackApp;
import com.belritra.mobile1.handlers.PermissionChecker;
import com.belritra.mobile1.model.Geofencable;
import com.belritra.mobile1.model.data.Route;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.belritra.mobile1.framework.Utility.logError;
import static com.belritra.mobile1.framework.Utility.logInfo;

/**
 * Registered in the constructor as both the connection callbacks and the failure listener of its
 * own client, so connect results drive setAllGeofences.
 */
public class GeofenceManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Same tag string as GeofencingIntentService, so both classes log under one tag.
     */
    private static final String TAG = "ETrack_Geofence";

    /**
     * Guards activeGeofences and geofenceGeofencableMap. Java monitors are reentrant, so
     * updateActiveGeofenceList can hold it while setGeofencesForRoutePKey and
     * getGeofenceByRequestId lock it again on the same thread.
     */
    private final static Object synclock = new Object();

    /**
     * Time the device must stay inside a fence before a dwell transition fires, set on every fence
     * built here.
     */
    private final static int LOITERING_DELAY_MS = 5000;
    /**
     * Built when the class is first used, which also starts connecting the client and subscribes
     * to download broadcasts; ETrackApp.getApp() must already return the application by then.
     */
    private static final GeofenceManager instance = new GeofenceManager();
    private GoogleApiClient googleApiClient;
    /**
     * Route pKey to the fences tracked for that route; a route left with no fences has no entry.
     * getGeofenceRequest submits these lists, and deregisterGeofence can only find fences listed
     * here.
     */
    private final Map<Long, List<Geofence>> activeGeofences = new HashMap<>();
    /**
     * Links each built fence back to the Geofencable it came from, so deregisterGeofence can read
     * its centre and radius. Entries are added on every rebuild and are only cleared by
     * removeGeofences().
     */
    private final Map<Geofence, Geofencable> geofenceGeofencableMap = new HashMap<>();

    private final BroadcastReceiver downloadBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // download-start is in the filter but falls to default and does nothing; both
            // completion actions rebuild and re-register every fence on the thread that delivers
            // the broadcast.
            switch (action) {
                case "download-route-stop-complete":
                case "download-complete":
                    setAllGeofences();
                    break;
                default:
                    break;
            }
        }
    };

    private GeofenceManager() {
        // Built on the application context with only the LocationServices API; connect() returns
        // at once and the outcome arrives through onConnected or onConnectionFailed.
        googleApiClient = new GoogleApiClient.Builder(ETrackApp.getApp().getApplicationContext())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        googleApiClient.connect();
        subscribeToTheDownloadManager();
    }

    public void startGeofencing() {
        // Unregistering first keeps a single registration, since LocalBroadcastManager records the
        // receiver again on each register call and would then deliver each broadcast more than
        // once.
        unSubscribeToBroadcastReceiver();
        subscribeToTheDownloadManager();
        // Without a login and saved lookup data nothing is registered here, though a later
        // download broadcast or connection can still run setAllGeofences.
        if (Utility.isLoggedIn() && Settings.getInstance().isLookupDataSaved()) {
            setAllGeofences();
        }
    }

    /**
     * Unlike removeGeofences(Long), this removes every tracked fence without checking whether the
     * device is inside it.
     */
    public void removeGeofences() {
        List<String> activeRequestIds = new ArrayList<>();
        synchronized (synclock) {
            for (Long pKey : activeGeofences.keySet()) {
                List<Geofence> geofences = activeGeofences.get(pKey);
                if (geofences != null) {
                    for (Geofence geofence : geofences) {
                        activeRequestIds.add(geofence.getRequestId());
                    }
                }
            }
            // Nothing is sent when no fences are tracked or the client is disconnected, but the
            // local maps below are cleared in either case.
            if (activeRequestIds.size() > 0 && googleApiClient.isConnected()) {
                LocationServices.GeofencingApi.removeGeofences(googleApiClient, activeRequestIds);
            }
            activeGeofences.clear();
            geofenceGeofencableMap.clear();
        }
        NotificationCenter.getInstance().clearAllGeofenceNotifications();
        // After this no download broadcast re-registers fences until the singleton subscribes
        // again, which the constructor and startGeofencing do.
        unSubscribeToBroadcastReceiver();
    }

    /**
     * Rebuilds one route's fences from RouteStore, deregisters the ones the route no longer yields
     * and re-submits all tracked fences. Example: route 7 tracked A and B and now yields B and C,
     * so A is deregistered (unless the device is inside it) and the route's list becomes B, C.
     */
    public void setGeofencesForRoutePKey(long routePKey) {
        synchronized (synclock) {
            logInfo(TAG, "setGeofencesForRoutePKey " + routePKey);

            Map<String, Geofence> newGeofences = getGeofenceRequestIdMap(routePKey);

            // Null means RouteStore has no geofencables for the route, and then tracking and
            // registration stay as they were. An empty map instead removes the route's entry.
            if (newGeofences == null) return;

            // Read before updateActiveGeofences replaces the route's list; afterwards the obsolete
            // ids would no longer be there to compare.
            List<String> activeRequestIds = getActiveRequestIds(routePKey);
            deregisterObsoleteGeofences(newGeofences, activeRequestIds);
            updateActiveGeofences(routePKey, newGeofences);
            // Submits the tracked fences of every route, not only this one.
            activateGeofences();
        }

    }

    /**
     * The instance already exists once the class is loaded, so no lazy creation or locking is
     * needed.
     */
    public static GeofenceManager getInstance() {


        return instance;
    }

    //region Set Geofences
    private void updateActiveGeofences(long routePKey, Map<String, Geofence> newGeofences) {
        if (newGeofences.size() == 0) {
            activeGeofences.remove(routePKey);
        } else {
            // The route's list is replaced as a whole by a copy of the new values, which
            // removeGeofences(Long) can later shrink in place.
            activeGeofences.put(routePKey, new ArrayList<>(newGeofences.values()));
        }
    }

    /**
     * Compares ids within one route only; an id tracked under this route but missing from its new
     * set is deregistered.
     */
    private void deregisterObsoleteGeofences(Map<String, Geofence> newGeofences, List<String> activeRequestIds) {
        Set<String> newGeofenceRequestIds = newGeofences.keySet();
        for (String requestId : activeRequestIds) {
            if (!newGeofenceRequestIds.contains(requestId)) {
                // May return false and keep the fence registered when the device is inside it.
                deregisterGeofence(requestId);
            }
        }
    }

    @Nullable
    private Map<String, Geofence> getGeofenceRequestIdMap(long routePKey) {
        Map<String, Geofence> newGeofences;
        List<Geofencable> geofencables = RouteStore.getInstance().getGeofencables(routePKey);
        if (geofencables == null) {
            return null;
        }

        newGeofences = new HashMap<>();
        for (Geofencable geofencable : geofencables) {

            // A disabled geofencable, or one without a location, has its old fence deregistered if
            // it is tracked, and contributes no new fence.
            if (!geofencable.shouldEnableGeofencing() || geofencable.getGeofenceLocation() == null) {
                deregisterGeofence(geofencable.getGeofencingUri().toString());
                continue;
            }

            Geofence geofence = createGeofenceObject(geofencable);
            // createGeofenceObject rejects a missing URI or radius, a zero radius and an exact 0,0
            // location. Such entries are logged and skipped, and no deregistration is attempted
            // for them.
            if (geofence == null) {
                logError(TAG, String.format("Unable to set geofence for %s (%s) at %s,%s",
                        geofencable.getLogPrintableIdentity(),
                        geofencable.getGeofenceRadius(),
                        geofencable.getGeofenceLocation().getLatitude(),
                        geofencable.getGeofenceLocation().getLongitude()));
                continue;
            }
            // The URI string is both the map key and the fence's request id, so
            // deregisterObsoleteGeofences can compare the new keys directly with the active
            // request ids.
            newGeofences.put(geofencable.getGeofencingUri().toString(), geofence);
            geofenceGeofencableMap.put(geofence, geofencable);
            logInfo(TAG, String.format("Setting geofence for %s (%s) at %s,%s",
                    geofencable.getLogPrintableIdentity(),
                    geofencable.getGeofenceRadius(),
                    geofencable.getGeofenceLocation().getLatitude(),
                    geofencable.getGeofenceLocation().getLongitude()));
        }
        return newGeofences;
    }

    @NonNull
    private List<String> getActiveRequestIds(long routePKey) {
        List<String> activeRequestIds = new ArrayList<>();
        // Yields an empty list, not null, when the route has no entry.
        List<Geofence> geofences = activeGeofences.get(routePKey);
        if (geofences != null) {
            for (Geofence geofence : geofences) {
                activeRequestIds.add(geofence.getRequestId());
            }
        }
        return activeRequestIds;
    }
    //endregion

    //region Download Manager Broadcast Receiver
    private void subscribeToTheDownloadManager() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("download-start");
        filter.addAction("download-complete");
        filter.addAction("download-route-stop-complete");
        LocalBroadcastManager.getInstance(ETrackApp.getApp()).registerReceiver(downloadBroadcastReceiver, filter);
    }

    private void unSubscribeToBroadcastReceiver() {
        LocalBroadcastManager.getInstance(ETrackApp.getApp()).unregisterReceiver(downloadBroadcastReceiver);
    }
    //endregion

    private void setAllGeofences() {
        // Tracking is rebuilt first so that activateGeofences submits the new set.
        updateActiveGeofenceList();
        activateGeofences();
    }

    /**
     * Scans every route's list in turn and returns the first fence with a matching id, or null
     * when there is none.
     */
    private Geofence getGeofenceByRequestId(@NonNull String requestId) {
        synchronized (synclock) {
            for (Long routePKey : activeGeofences.keySet()) {
                List<Geofence> geofences = activeGeofences.get(routePKey);
                if (geofences == null) continue;
                for (Geofence geofence : geofences) {
                    if (geofence.getRequestId().equals(requestId)) {
                        return geofence;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Only fences tracked in activeGeofences can be removed. Unknown ids, or a disconnected
     * client, are silently ignored. Returns whether the fence was removed; false while it stays
     * registered.
     */
    public boolean deregisterGeofence(@NonNull final String requestId) {
        Geofence geofence = getGeofenceByRequestId(requestId);
        if (geofence == null || !googleApiClient.isConnected()) return false;

        // Non-null for a tracked fence, because getGeofenceRequestIdMap adds each fence to this
        // map and to a route list together, and removeGeofences() clears both.
        Geofencable geofencable = geofenceGeofencableMap.get(geofence);
        Location location = geofencable.getGeofenceLocation();
        Integer geofenceRadius = geofencable.getGeofenceRadius();
        // Example for the check below: with a radius of 100 and the last location 60 m from the
        // centre, the fence is kept and false is returned; at 150 m the removal is sent.
        Location lastLocation = GeoLocationLocator.getInstance().getLastKnownBestLocation();

        // Keep the geofence while the last known location is still inside it
        if (location != null && lastLocation != null && location.distanceTo(lastLocation) < geofenceRadius)
            return false;

        // Removal is asynchronous, so true means only that the request was sent, and its outcome
        // is just logged. The fence stays in activeGeofences, and callers drop it themselves.
        LocationServices.GeofencingApi.removeGeofences(googleApiClient, Collections.singletonList(requestId)).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(@NonNull Status status) {
                logInfo(TAG, status.isSuccess() ? "Geofence removed for request Id" + requestId : "Unable to remove geofence for " + requestId);
            }
        });
        return true;
    }

    private Geofence createGeofenceObject(Geofencable geofencable) {
        Uri geofencingUri = geofencable.getGeofencingUri();
        Location geofenceLocation = geofencable.getGeofenceLocation();
        Integer geofenceRadius = geofencable.getGeofenceRadius();

        // Null unless the URI, the location and a non-zero radius are all present and the location
        // is not exactly 0,0 (either coordinate may be zero on its own). Fences report enter, exit
        // and dwell and never expire. The request id is the URI string that
        // GeofencingIntentService resolves back to a stop.
        return geofencingUri != null && geofenceLocation != null && geofenceRadius != null && geofenceRadius != 0 && (geofenceLocation.getLatitude() != 0 || geofenceLocation.getLongitude() != 0)
                ? new Geofence
                .Builder()
                .setRequestId(geofencingUri.toString())
                .setCircularRegion(geofenceLocation.getLatitude(), geofenceLocation.getLongitude(), geofenceRadius)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER
                        | Geofence.GEOFENCE_TRANSITION_EXIT
                        | Geofence.GEOFENCE_TRANSITION_DWELL)
                .setLoiteringDelay(LOITERING_DELAY_MS)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build()
                : null;
    }

    // region Update and Set Geofences for routes.

    private void updateActiveGeofenceList() {
        synchronized (synclock) {
            // These are the current driver's routes; any tracked route outside this list has its
            // fences removed.
            List<Long> routePKeys = getRoutePKeys();

            Iterator<Long> iterator = activeGeofences.keySet().iterator();
            while (iterator.hasNext()) {
                Long pkey = iterator.next();
                if (!routePKeys.contains(pkey)) {
                    // removeGeofences(Long), not the public no-argument version. It may keep
                    // fences the device is currently inside, and those stay in local tracking.
                    removeGeofences(pkey);
                    List<Geofence> kept = activeGeofences.get(pkey);
                    // The key is dropped only when nothing was kept. It is removed through the
                    // key-set iterator because removing it from the map during the loop would
                    // break the iteration.
                    if (kept == null || kept.isEmpty()) iterator.remove();
                }
            }

            for (Long routePKey : routePKeys) {
                // Each call also runs activateGeofences, and setAllGeofences activates once more
                // afterwards.
                setGeofencesForRoutePKey(routePKey);
            }
        }

    }

    private List<Long> getRoutePKeys() {
        // Reads the routes of the driver id stored in Settings on the calling thread.
        List<Route> routes = Route.getFor(Settings.getInstance().getDriverId());
        List<Long> routePKeys = new ArrayList<>();
        for (Route route : routes) {
            routePKeys.add(route.pKey);
        }
        return routePKeys;
    }

    /**
     * Drops from the route's list only the fences that deregisterGeofence actually removed; the
     * rest remain tracked under the route.
     */
    private void removeGeofences(Long routePKey) {
        List<Geofence> geofences = activeGeofences.get(routePKey);
        if (geofences == null) return;

        Iterator<Geofence> fenceIterator = geofences.iterator();
        while (fenceIterator.hasNext()) {
            Geofence geofence = fenceIterator.next();
            if (deregisterGeofence(geofence.getRequestId())) fenceIterator.remove();
        }
    }

    //endregion

    @NonNull
    private GeofencingRequest getGeofenceRequest() {
        // Flattens every route's fences into one list under synclock.
        List<Geofence> geofences = new ArrayList<>();
        synchronized (synclock) {
            for (Long pKey : activeGeofences.keySet()) {
                List<Geofence> fences = activeGeofences.get(pKey);
                if (fences != null) geofences.addAll(fences);
            }
        }

        // An initial trigger of 0 sets no initial-trigger flags, so a device already inside a
        // fence when it is added gets no immediate enter or dwell event.
        return new GeofencingRequest.Builder()
                .setInitialTrigger(0)
                .addGeofences(geofences)
                .build();
    }

    private PendingIntent getGeofencePendingIntent() {
        Intent intent = new Intent(ETrackApp.getApp().getApplicationContext(), GeofencingIntentService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so
        // every fence in every request reports to GeofencingIntentService.
        return PendingIntent.getService(ETrackApp.getApp().getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void activateGeofences() {

        // The permission result arrives through a callback, and everything below runs only when
        // location permission is granted.
        PermissionChecker.getInstance().isPermissionGranted(Permission.GPSLocation, new PermissionChecker.PermissionStatusCheckCallback() {
            @Override
            public void permissionCheckResult(boolean isGranted) {
                if (!isGranted) {
                    logError(TAG, "*** Couldn't set Geofences. Location permission wasn't granted. ***");
                    return;
                }

                // Nothing is added while no route has fences.
                if (activeGeofences.size() == 0) return;

                if (googleApiClient.isConnected()) {
                    // Sends all tracked fences in one call; ids already registered are replaced by
                    // the new definitions.
                    PendingResult<Status> result = LocationServices.GeofencingApi.addGeofences(googleApiClient, getGeofenceRequest(), getGeofencePendingIntent());
                    result.setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(@NonNull Status status) {

                            boolean success = status.isSuccess();

                            // On failure the status code is logged once for each tracked route.
                            if (!success) {
                                for (Long routePKey : activeGeofences.keySet()) {
                                    logInfo(TAG, "Unable to set geofence for route " + routePKey + " - "
                                            + GeofenceStatusCodes.getStatusCodeString(status.getStatusCode()));
                                }
                            }
                            logInfo(TAG, success ? "Geofences are set " : "Unable to set Geofences " + status.getStatusMessage() + " - "
                                    + GeofenceStatusCodes.getStatusCodeString(status.getStatusCode()));
                        }
                    });
                } else {
                    // The add is not retried here; once the connection succeeds, onConnected runs
                    // setAllGeofences again if the user is logged in.
                    googleApiClient.connect();
                }
            }
        });

    }

    @Override
    public void onConnected(Bundle bundle) {
        logInfo(TAG, "Connected Google play services");
        if (Utility.isLoggedIn()) {
            // setAllGeofences runs on a new thread so the callback returns at once; the maps it
            // changes are guarded by synclock.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    setAllGeofences();
                }
            }).start();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Only logged; fences are re-registered only when onConnected fires again.
        logError(TAG, "Connection with Google play services is currently suspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Only logged, with no reconnect attempt, so fences stay unregistered until something
        // calls connect again.
        String errorCode = Integer.toString(connectionResult.getErrorCode());
        logError(TAG, "Connection with Google play services failed (errorCode: " + errorCode + ")");
    }


}
