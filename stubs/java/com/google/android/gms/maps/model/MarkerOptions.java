// Stand-in for Google Maps' MarkerOptions, written for this project.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng position;
    private boolean draggable;
    private String title;
    private String snippet;
    private float alpha = 1.0f;
    private BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions alpha(float alpha) {
        this.alpha = alpha;
        return this;
    }

    /**
     * Icon, alpha and draggable are stored, but no getter here returns them, so markers built from
     * these options lose them.
     */
    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
