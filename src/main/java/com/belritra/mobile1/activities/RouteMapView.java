/*
 * Plots the stops of one route as markers on a Google map. The route key comes from the
 * "routePKey" extra. After the MapFragment delivers the map asynchronously, setMarkers loads the
 * route, adds one coloured marker per stop that has coordinates, and moves the camera to fit them.
 * A toast reports a missing route or a route with no stop coordinates. The my-location layer is
 * turned on only if the location permission check reports it granted.
 */
package com.belritra.mobile1.activities;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belritra.mobile1.R;
import com.belritra.mobile1.framework.Permission;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.handlers.PermissionChecker;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.data.Address;
import com.belritra.mobile1.model.data.Route;
import com.belritra.mobile1.model.data.Stop;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

public class RouteMapView extends BaseFragmentActivity implements OnMapReadyCallback {

    private long routePKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_map_view);

        // The key is -1 when the extra is missing; the lookup in setMarkers then decides whether
        // anything is shown.
        routePKey = getIntent().getLongExtra("routePKey", -1);

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.routeMap);
        // Markers cannot be placed until onMapReady receives the map from this asynchronous call.
        mapFragment.getMapAsync(this);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled; only home acts, by finishing the activity.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_route_map_view, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        setMarkers(googleMap);
    }

    private void setMarkers(final GoogleMap googleMap) {
        Route route = Route.getByPKey(routePKey);
        if (route == null) {
            Toast.makeText(this, "No stop location information available.", Toast.LENGTH_LONG)
                 .show();
        } else {
            List<IStop> stops = route.getBaseStops();
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            // The permission check runs independently of the markers and only affects the
            // my-location layer.
            checkPermissionAndSetLocation(googleMap);
            boolean atLeastOneMarkerToShow = false;
            for (IStop stop : stops) {
                Address address = stop.getAddress();
                if (address == null) {
                    // Move on to next stop.
                    continue;
                } else if (address.latitude != 0.0d || address.longitude != 0.0d) {
                    // A combined stop of two orders puts the combined summary formatted with 2
                    // after the stop type; any other stop is cast to Stop, and its shipment number
                    // is used instead.
                    String markerInfoTitle = String
                            .format("Stop %d\n%s - %s", stop.getMinSequence(), stop.getStopTypeDescription(),
                                    (stop.isCombinedStop()) ? String.format(Utility.getResourceString(R.string.combined_stop_summary_orders),
                                                                           stop.getStops()
                                                                               .size()) : ((Stop) stop).getShipment().number);
                    // Pickup stops, with type "P", get green markers, and every other type gets
                    // red; the snippet carries the formatted address.
                    MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(address.latitude, address.longitude))
                                                                     .draggable(false)
                                                                     .title(markerInfoTitle)
                                                                     .snippet(address.getFormattedAddress())
                                                                     .alpha(0.7f)
                                                                     .icon(BitmapDescriptorFactory.defaultMarker(
                                                                             (stop.getStopType().equals("P")) ? BitmapDescriptorFactory.HUE_GREEN : BitmapDescriptorFactory.HUE_RED));
                    // Only plotted positions go into the bounds, so the camera fits just the
                    // visible markers.
                    builder.include(markerOptions.getPosition());
                    googleMap.addMarker(markerOptions);
                    // getInfoWindow returning null keeps the default window frame, while
                    // getInfoContents builds its body: a bold centred title, which keeps the
                    // newline from markerInfoTitle, above the address snippet.
                    googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                        @Override
                        public View getInfoWindow(Marker arg0) {
                            return null;
                        }

                        @Override
                        public View getInfoContents(Marker marker) {

                            Context context = getApplicationContext();

                            LinearLayout info = new LinearLayout(context);
                            info.setOrientation(LinearLayout.VERTICAL);

                            TextView title = new TextView(context);
                            title.setTextColor(getResources().getColor(R.color.xpo_black));
                            title.setGravity(Gravity.CENTER);
                            title.setTypeface(null, Typeface.BOLD);
                            title.setText(marker.getTitle());

                            TextView snippet = new TextView(context);
                            snippet.setTextColor(getResources().getColor(R.color.xpo_dark_gray));
                            snippet.setText(marker.getSnippet());

                            info.addView(title);
                            info.addView(snippet);

                            return info;
                        }
                    });
                    atLeastOneMarkerToShow = true;
                }
            }
            // LatLngBounds.Builder.build throws when no point was included, so the flag guards it;
            // the camera then fits the bounds into a 500 by 500 pixel area with no padding.
            if (atLeastOneMarkerToShow) {
                LatLngBounds bounds = builder.build();
                int mapSize = 500;
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, mapSize, mapSize, 0);
                googleMap.animateCamera(cu);
            } else {
                Toast.makeText(this, "There is no location data for stops.", Toast.LENGTH_SHORT)
                     .show();
            }
        }
    }

    private void checkPermissionAndSetLocation(final GoogleMap googleMap) {
        PermissionChecker.getInstance().isPermissionGranted(Permission.GPSLocation, new PermissionChecker.PermissionStatusCheckCallback() {
            @Override
            public void permissionCheckResult(boolean result) {
                // A false result leaves the my-location layer off and changes nothing else.
                if (result) {
                    googleMap.setMyLocationEnabled(true);
                }
            }
        });
    }
}
