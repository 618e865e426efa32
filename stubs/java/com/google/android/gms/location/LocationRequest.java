// Stand-in for Play services' LocationRequest, written for this project: the wanted update rate and displacement.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /**
     * Fields start at zero here, whereas Play services starts with balanced-power priority and a
     * one-hour interval.
     */
    private int priority;
    private long interval;
    private long fastestInterval;
    private float smallestDisplacement;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        this.smallestDisplacement = meters;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    public long getInterval() {
        return interval;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    public float getSmallestDisplacement() {
        return smallestDisplacement;
    }
}
