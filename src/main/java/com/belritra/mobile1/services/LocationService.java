/*
 * Turns each accepted location fix into a low-priority upload request and also passes it to the
 * transient data uploader. One eagerly created instance is shared, and every call does its work on
 * a new background thread, so the caller does not wait for JSON building or queueing.
 */
package com.belritra.mobile1.services;

import android.location.Location;

import com.belritra.mobile1.framework.Firebase.TransientDataUploader;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.RequestType;
import com.belritra.mobile1.model.data.transactions.UploadRequest;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationService {

	private static final LocationService instance = new LocationService();

	public static LocationService getInstance() { return instance; }

	public void sendGeoLocationData(final Location currentLocation) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				// The request is queued before the location goes to TransientDataUploader; both
				// receive the same Location object.
				enqueueGeoLocationRequest(getRequestData(currentLocation));
				// And also hand that location to the transient data uploader
				TransientDataUploader.getInstance().addLocation(currentLocation);
			}
		}).start();
	}

	private void enqueueGeoLocationRequest(String requestData) {

		// The driver id is read from Settings at send time and placed in the URL path.
		UploadRequest.buildFor(RequestType.Location)
				.post()
				.toUrl(String.format("contractor/%s/location", Settings.getInstance().getDriverId()))
				.withData(requestData)
				.andPriorityLow()
				.enqueue();
	}

	private String getRequestData(Location currentLocation) {
		String data = null;

		try {
			// Course is always sent as 0, and TimeStamp is the time the body is built, not the
			// fix's own time.
			data = new JSONObject()
					.put("Course", 0)
					.put("TimeStamp", Utility.getTimestampFrom(new Date()))
					.put("Altitude", currentLocation.getAltitude())
					.put("Velocity", currentLocation.getSpeed())
					.put("GeoCoordinate", new JSONObject()
							.put("Latitude", currentLocation.getLatitude())
							.put("Longitude", currentLocation.getLongitude()))
					.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return data;
	}
}
