// Stand-in for Play services' GeofencingApi, written for this project: keeps the added circular geofences, follows
// the fixes Android's LocationManager reports while any are kept, and sends each fence's PendingIntent (extras read by
// GeofencingEvent) when the device enters, exits or dwells in it.
package com.google.android.gms.location;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingApi {

    private static final String TAG = "GeofencingApi";

    /**
     * A kept geofence; inside is null until a fix places the device in or out of it.
     */
    private static class Fence {
        final Geofence geofence;
        final PendingIntent pendingIntent;
        final int initialTrigger;
        Boolean inside;
        int entries;

        Fence(Geofence geofence, PendingIntent pendingIntent, int initialTrigger) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
            this.initialTrigger = initialTrigger;
        }
    }

    private final Map<String, Fence> fences = new LinkedHashMap<>();
    private Context context;
    private LocationManager locationManager;
    private Location lastLocation;

    private final android.location.LocationListener deviceListener = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    GeofencingApi() {
    }

    /**
     * A fence replaces any kept fence with the same request id.
     */
    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        // The fences follow the running app's device (a client may have been built in an earlier run of the app).
        context = ActivityThread.currentApplication();
        if (locationManager != null && locationManager != context.getSystemService(Context.LOCATION_SERVICE)) {
            locationManager.removeUpdates(deviceListener);
            locationManager = null;
            lastLocation = null;
        }
        for (Geofence geofence : request.getGeofences()) {
            Fence fence = new Fence(geofence, pendingIntent, request.getInitialTrigger());
            fences.put(geofence.getRequestId(), fence);
            if (lastLocation != null) {
                update(fence, lastLocation);
            }
        }
        if (locationManager == null && !fences.isEmpty()) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : FusedLocationProviderApi.PROVIDERS) {
                if (locationManager.getAllProviders().contains(provider)) {
                    locationManager.requestLocationUpdates(provider, 0, 0, deviceListener, Looper.getMainLooper());
                }
            }
        }
        return new PendingResult<>(new Status(GeofenceStatusCodes.SUCCESS));
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
        for (String requestId : requestIds) {
            fences.remove(requestId);
        }
        if (fences.isEmpty() && locationManager != null) {
            locationManager.removeUpdates(deviceListener);
            locationManager = null;
            lastLocation = null;
        }
        return new PendingResult<>(new Status(GeofenceStatusCodes.SUCCESS));
    }

    private synchronized void onLocation(Location location) {
        lastLocation = location;
        for (Fence fence : new ArrayList<>(fences.values())) {
            update(fence, location);
        }
    }

    /**
     * The state a fence is first found in is reported only as far as the request's initial trigger asks; later
     * changes as far as the fence's transition types ask.
     */
    private void update(Fence fence, Location location) {
        float[] distance = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                fence.geofence.latitude, fence.geofence.longitude, distance);
        boolean inside = distance[0] <= fence.geofence.radius;
        if (fence.inside != null && fence.inside == inside) {
            return;
        }
        int reported = fence.inside == null ? fence.initialTrigger : fence.geofence.transitionTypes;
        fence.inside = inside;
        if (!inside) {
            if ((reported & Geofence.GEOFENCE_TRANSITION_EXIT) != 0) {
                send(fence, Geofence.GEOFENCE_TRANSITION_EXIT);
            }
            return;
        }
        if ((reported & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) {
            send(fence, Geofence.GEOFENCE_TRANSITION_ENTER);
        }
        if ((reported & Geofence.GEOFENCE_TRANSITION_DWELL) != 0) {
            scheduleDwell(fence);
        }
    }

    /**
     * Dwell is reported once the device has stayed inside, on the same entry, for the fence's loitering delay.
     */
    private void scheduleDwell(final Fence fence) {
        final int entry = ++fence.entries;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (GeofencingApi.this) {
                    if (fences.get(fence.geofence.getRequestId()) == fence && fence.inside && fence.entries == entry) {
                        send(fence, Geofence.GEOFENCE_TRANSITION_DWELL);
                    }
                }
            }
        }, fence.geofence.loiteringDelay);
    }

    private void send(Fence fence, int transition) {
        ArrayList<String> requestIds = new ArrayList<>();
        requestIds.add(fence.geofence.getRequestId());
        Intent fillIn = new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, requestIds);
        try {
            fence.pendingIntent.send(context, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            Log.w(TAG, "PendingIntent of geofence " + fence.geofence.getRequestId() + " was cancelled");
        }
    }
}
