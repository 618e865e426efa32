// Stand-in for Google Analytics' HitBuilders, written for this project: builds the fields of a screen view or event
// hit (Measurement Protocol names) for Tracker.send.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds hit field maps keyed by Measurement Protocol parameter names, with the hit type set when
 * a builder is made; each build() returns a copy.
 */
public class HitBuilders {

    public static class ScreenViewBuilder {
        private final Map<String, String> fields = new LinkedHashMap<>();

        public ScreenViewBuilder() {
            fields.put("&t", "screenview");
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(fields);
        }
    }

    public static class EventBuilder {
        private final Map<String, String> fields = new LinkedHashMap<>();

        public EventBuilder() {
            fields.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            fields.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            fields.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            fields.put("&el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            fields.put("&ev", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(fields);
        }
    }
}
