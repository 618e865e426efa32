package com.belritra.mobile1.framework;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.ActivityCompat;

import com.belritra.mobile1.activities.ETrackApp;
import com.belritra.mobile1.services.GeoLocationService;

/**
 * Gives the best location known now: the fix GeoLocationService last accepted, or a last known
 * location of one of LocationManager's providers when that is better.
 */
public class GeoLocationLocator {

    private static GeoLocationLocator instance;

    private GeoLocationLocator() {
    }

    public static synchronized GeoLocationLocator getInstance() {
        if (instance == null) {
            instance = new GeoLocationLocator();
        }
        return instance;
    }

    /**
     * Null when no location is known or the app may not read locations.
     */
    public Location getLastKnownBestLocation() {
        Location bestLocation = GeoLocationService.getCurrentLocation();

        Context context = ETrackApp.getApp();
        if (context == null || !hasLocationPermission(context)) {
            return bestLocation;
        }

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && isBetterLocation(location, bestLocation)) {
                bestLocation = location;
            }
        }
        return bestLocation;
    }

    private boolean hasLocationPermission(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A location more than one refresh interval newer wins, and one more than an interval older
     * loses; between those, the more accurate one wins, and a newer one of no less accuracy.
     */
    private boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            return true;
        }
        long refreshRate = Settings.getInstance().getLocationRefreshRate();
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        if (timeDelta > refreshRate) {
            return true;
        }
        if (timeDelta < -refreshRate) {
            return false;
        }
        return location.getAccuracy() < currentBestLocation.getAccuracy()
                || timeDelta > 0 && location.getAccuracy() == currentBestLocation.getAccuracy();
    }
}
