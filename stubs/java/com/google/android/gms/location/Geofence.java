// Stand-in for Play services' Geofence, written for this project: a circular region with the transitions to report.
package com.google.android.gms.location;

public final class Geofence {

    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;
    public static final long NEVER_EXPIRE = -1L;

    public static final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private int transitionTypes;
        private int loiteringDelay;
        private long expirationDuration = NEVER_EXPIRE;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelay) {
            this.loiteringDelay = loiteringDelay;
            return this;
        }

        public Builder setExpirationDuration(long expirationDuration) {
            this.expirationDuration = expirationDuration;
            return this;
        }

        /**
         * Builds without checks, whereas Play services' build throws IllegalArgumentException when
         * the request id, circular region, transition types or expiration duration is not set.
         */
        public Geofence build() {
            return new Geofence(this);
        }
    }

    private final String requestId;
    final double latitude;
    final double longitude;
    final float radius;
    final int transitionTypes;
    final int loiteringDelay;
    final long expirationDuration;

    private Geofence(Builder builder) {
        requestId = builder.requestId;
        latitude = builder.latitude;
        longitude = builder.longitude;
        radius = builder.radius;
        transitionTypes = builder.transitionTypes;
        loiteringDelay = builder.loiteringDelay;
        expirationDuration = builder.expirationDuration;
    }

    public String getRequestId() {
        return requestId;
    }
}
