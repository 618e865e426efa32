// Stand-in for Google Maps' Marker, written for this project: a marker placed from MarkerOptions.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final String title;
    private final String snippet;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
