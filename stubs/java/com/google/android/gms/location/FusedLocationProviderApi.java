// Stand-in for Play services' FusedLocationProviderApi, written for this project: hands the app the fixes Android's
// LocationManager reports (GPS and network providers), on the main looper, while the client stays connected.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class FusedLocationProviderApi {

    static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    FusedLocationProviderApi() {
    }

    public PendingResult<Status> requestLocationUpdates(final GoogleApiClient client, LocationRequest request,
                                                        final LocationListener listener) {
        final LocationManager locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        android.location.LocationListener deviceListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Updates end once the client that asked for them has disconnected.
                if (client.isConnected()) {
                    listener.onLocationChanged(location);
                } else {
                    locationManager.removeUpdates(this);
                }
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
        for (String provider : PROVIDERS) {
            if (locationManager.getAllProviders().contains(provider)) {
                // The priority and fastest interval are not passed on, and fixes arrive on the
                // main looper, whereas Play services honors both and calls back on the calling
                // thread's looper.
                locationManager.requestLocationUpdates(provider, request.getInterval(), request.getSmallestDisplacement(),
                        deviceListener, Looper.getMainLooper());
            }
        }
        return new PendingResult<>(new Status(0));
    }
}
