// Stand-in for Google Maps' GoogleMap, written for this project: keeps its markers, info window adapter, camera and
// my-location flag; draws nothing.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private InfoWindowAdapter infoWindowAdapter;
    private CameraUpdate camera;
    private boolean myLocationEnabled;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void animateCamera(CameraUpdate update) {
        camera = update;
    }

    /**
     * Only the flag is kept, whereas Play services' map shows the location and throws
     * SecurityException without location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }
}
