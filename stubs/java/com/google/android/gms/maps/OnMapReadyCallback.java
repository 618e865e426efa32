// Stand-in for Google Maps' OnMapReadyCallback, written for this project.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
