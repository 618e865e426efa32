package com.belritra.mobile1.services;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;

import com.belritra.mobile1.activities.ETrackApp;
import com.belritra.mobile1.framework.Constants;
import com.belritra.mobile1.framework.GeoLocationAlarmReceiver;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.Utility;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/// <summary>
/// Geo location service
/// </summary>
public class GeoLocationService extends Service implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener {

	/**
	 * Set while a connect() is pending so repeated start commands don't start a second one. It is
	 * cleared on suspend, on failure and on destroy.
	 */
	private boolean mInProgress;
	private Boolean servicesAvailable = false;
	private GoogleApiClient mGoogleApiClient;
	private LocationRequest mLocationRequest;
	IBinder mBinder = new LocalBinder();
	/**
	 * Static so getCurrentLocation can be read without binding to the service. It is shared by
	 * every instance in the process.
	 */
	private static Location mCurrentLocation = null;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mInProgress = false;

		//Initialize Google Play Services
		servicesAvailable = isServicesAvailable();

		// Without Play services, mLocationRequest and mGoogleApiClient are never set. The later
		// paths check servicesAvailable first.
		if (!servicesAvailable) {
			String message = "LocationService - Google Location Services not available";
			Utility.logInfo("ETrack_Location", message);
		} else {
			this.mLocationRequest = getLocationRequest();
			setUpLocationClientIfNeeded();
			Utility.logInfo("ETrack_Location", "LocationService GeoLocationService Created");
		}
	}

	@Override
	public void onDestroy() {
		mInProgress = false;
		disconnectGoogleApiClient();
		super.onDestroy();

		Utility.logInfo("ETrack_Location", "LocationService GeoLocationService Destroyed");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// Connect only when Play services exist, the client isn't connected and no connect is
		// pending. Otherwise repeated starts from the alarm do nothing.
		if (servicesAvailable && !mGoogleApiClient.isConnected()
				&& !mInProgress) {

			setUpLocationClientIfNeeded();
			if (!mGoogleApiClient.isConnected()
					|| !mGoogleApiClient.isConnecting() && !mInProgress) {
				mInProgress = true;
				mGoogleApiClient.connect();

				Utility.logInfo("ETrack_Location", "LocationService Google API Client Connecting");
			}
		}
		// START_STICKY asks the system to recreate the service after it is killed. This method
		// doesn't read the intent, so a null intent on restart is harmless.
		return START_STICKY;
	}

	/**
	 * Set up the GoogleApiClient object if it has not yet been created.
	 */
	private void setUpLocationClientIfNeeded() {
		if (mGoogleApiClient == null) {
			mGoogleApiClient = buildGoogleApiClient();
		}
	}

	/**
	 * Build a GoogleApiClient object for location services.
	 *
	 * @return A new GoogleApiClient object.
	 */
	private GoogleApiClient buildGoogleApiClient() {

		return new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
	}

	/**
	 * Build a LocationRequest object using the current Settings.
	 *
	 * @return A LocationRequest object that contains the Settings for regular
	 * updates.
	 */
	private LocationRequest getLocationRequest() {
		// Interval and fastest interval both use the refresh rate, in milliseconds as setInterval
		// expects. Updates also need at least 100 m of movement.
		return LocationRequest.create()
				.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
				.setInterval(Settings.getInstance().getLocationRefreshRate())
				.setSmallestDisplacement(Constants.Location.SMALLEST_DISPLACEMENT) // 100 meters
				.setFastestInterval(Settings.getInstance().getLocationRefreshRate());
	}

	/**
	 * Check if Google Play services is installed in the user's device.
	 *
	 * @return A boolean value that indicates whether services are available.
	 */
	private boolean isServicesAvailable() {
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
				== ConnectionResult.SUCCESS;
	}

	/**
	 * Release connections to Google Play and turn off location
	 * updates.
	 */
	private void disconnectGoogleApiClient() {

		// Callbacks are unregistered before disconnect so no connection callback reaches a
		// destroyed service. Nulling the client lets a later onCreate build a fresh one.
		if (servicesAvailable && mGoogleApiClient != null) {
			mGoogleApiClient.unregisterConnectionCallbacks(this);
			mGoogleApiClient.unregisterConnectionFailedListener(this);
			mGoogleApiClient.disconnect();
			mGoogleApiClient = null;
		}
	}

	/**
	 * Callback called when connected to GCore. Implementation of [GoogleApiClient.ConnectionCallbacks]
	 *
	 */
	@Override
	public void onConnected(@Nullable Bundle bundle) {
		// Updates are requested only if fine or coarse location is granted. Otherwise the client
		// stays connected but no fixes arrive.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
				ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

			setUpLocationClientIfNeeded();

			LocationServices.FusedLocationApi.requestLocationUpdates(
					mGoogleApiClient, mLocationRequest, this);

			Utility.logInfo("ETrack_Location", "LocationService GoogleApiClient Connected");
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		mInProgress = false;

		Utility.logInfo("ETrack_Location", "LocationService GoogleApiClient Connection Suspended");
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		mInProgress = false;

		Utility.logInfo("ETrack_Location", "LocationService GoogleApiClient Connection Failed");
	}

	@Override
	public void onLocationChanged(Location location) {
		String latitude = Double.toString(location.getLatitude());
		String longitude = Double.toString(location.getLongitude());
		String coordinates = latitude + "," + longitude;
		Utility.logInfo("ETrack_Location", "LocationService Location received: " + coordinates);

		// The first fix is always kept. A later fix must be better and also at least one refresh
		// interval newer, since && binds tighter than ||. Example: with a 60000 ms rate, a fix 30
		// s newer is dropped even if more accurate.
		if (mCurrentLocation == null || isBetterLocation(location, mCurrentLocation)
				&& location.getTime() - mCurrentLocation.getTime() >= Settings.getInstance().getLocationRefreshRate()) {

			mCurrentLocation = location;
			// Only accepted fixes are sent to the server.
			LocationService.getInstance().sendGeoLocationData(mCurrentLocation);
		}
	}

	/** Determines whether one Location reading is better than the current
	 * Location fix
	 *
	 * @param location The new Location that you want to evaluate
	 * @param currentBestLocation The current Location fix, to which you want to compare the new one
	 * @return True, if latest location is better than earlier
	 */
	private boolean isBetterLocation(Location location, Location currentBestLocation) {
		// Rules, in order: more than one refresh interval newer wins, and more than one interval
		// older loses. Within that window, a more accurate fix wins, and a newer fix wins if it is
		// no less accurate. A newer fix also wins if it is at most 200 m less accurate.
		boolean locationIsBetter;
		// A new location is always better than no location
		if (currentBestLocation == null) {
			locationIsBetter = true;
		} else {
			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			boolean isSignificantlyNewer = timeDelta > Settings.getInstance().getLocationRefreshRate();
			boolean isSignificantlyOlder = timeDelta < -Settings.getInstance().getLocationRefreshRate();
			boolean isNewer = timeDelta > 0;

			if(isSignificantlyNewer) {
				locationIsBetter = true;
			} else if (isSignificantlyOlder) {
				locationIsBetter = false;
			} else {
				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				boolean isSignificantlyLessAccurate = accuracyDelta > Constants.Location.MAX_ACCURACY_DELTA;

				// Determine location quality using a combination of timeliness and accuracy
				if (isMoreAccurate) {
					locationIsBetter = true;
				} else if (isNewer && !isLessAccurate) {
					locationIsBetter = true;
				} else locationIsBetter = isNewer && !isSignificantlyLessAccurate;
			}
		}
		return locationIsBetter;
	}

	/**
	 * Gets the most recent location available.
	 */
	public static Location getCurrentLocation() {
		// Null until the first fix is accepted.
		return mCurrentLocation;
	}

	/**
	 * Starts the service and a repeating alarm which triggers GeoLocationAlarmReceiver at every refresh rate interval
	 */
	public static void startAlarm(){
		String refreshRate = Settings.getInstance().getLocationRefreshRate() + "";
		Utility.logInfo("REFRESH RATE", refreshRate);

		Utility.logInfo("ETrack_Location", "Start tracking location");

		// Uses the application's base context so the alarm and service aren't tied to any
		// activity.
		Context context = ETrackApp.getApp().getBaseContext();

		Intent intent = new Intent(context, GeoLocationService.class);
		context.startService(intent);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Intent locationTrackerIntent = new Intent(context, GeoLocationAlarmReceiver.class);
		// Request code LOCATION_INTENT and this intent must match cancelAlarm exactly, or cancel
		// won't find this PendingIntent.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Constants.Location.LOCATION_INTENT,
				locationTrackerIntent, 0);

		// Fires at once, then every refresh interval. ELAPSED_REALTIME_WAKEUP wakes the device and
		// ignores wall-clock changes.
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime(), Settings.getInstance().getLocationRefreshRate(), pendingIntent);
	}

	/**
	 * Cancels location tracking alarm
	 */
	public static void cancelAlarm(){
		Context context = ETrackApp.getApp().getBaseContext();

		Intent locationTrackerIntent = new Intent(context, GeoLocationAlarmReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Constants.Location.LOCATION_INTENT,
				locationTrackerIntent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// stopService leads to onDestroy, which disconnects the client and ends location updates.
		alarmManager.cancel(pendingIntent);

		Intent intent = new Intent(context, GeoLocationService.class);
		context.stopService(intent);

		Utility.logInfo("ETrack_Location", "Stop tracking location");
	}

	/**
	 * This class used by clients to retrieve the object.
	 */
	public class LocalBinder extends Binder {
		/**
		 * For clients in the same process that bind to the service.
		 */
		public GeoLocationService getServerInstance() {
			return GeoLocationService.this;
		}
	}
}
