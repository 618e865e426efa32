// Stand-in for Google Maps' BitmapDescriptor, written for this project: a default marker of a given hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
