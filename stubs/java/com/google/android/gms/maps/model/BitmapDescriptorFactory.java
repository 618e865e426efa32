// Stand-in for Google Maps' BitmapDescriptorFactory, written for this project.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    public static final float HUE_RED = 0.0f;
    public static final float HUE_GREEN = 120.0f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
