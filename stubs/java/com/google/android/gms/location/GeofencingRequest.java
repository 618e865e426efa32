// Stand-in for Play services' GeofencingRequest, written for this project. The initial trigger holds the
// Geofence.GEOFENCE_TRANSITION_* bits to report for the state a fence is found in when added (default ENTER | DWELL).
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingRequest {

    public static final class Builder {
        private final List<Geofence> geofences = new ArrayList<>();
        private int initialTrigger = Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_DWELL;

        public Builder setInitialTrigger(int initialTrigger) {
            this.initialTrigger = initialTrigger;
            return this;
        }

        public Builder addGeofences(List<Geofence> geofences) {
            this.geofences.addAll(geofences);
            return this;
        }

        public GeofencingRequest build() {
            return new GeofencingRequest(new ArrayList<>(geofences), initialTrigger);
        }
    }

    private final List<Geofence> geofences;
    private final int initialTrigger;

    private GeofencingRequest(List<Geofence> geofences, int initialTrigger) {
        this.geofences = geofences;
        this.initialTrigger = initialTrigger;
    }

    public List<Geofence> getGeofences() {
        return geofences;
    }

    public int getInitialTrigger() {
        return initialTrigger;
    }
}
