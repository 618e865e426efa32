package com.belritra.mobile1.framework;

import com.belritra.mobile1.activities.ETrackApp;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Sends screen views and events to Google Analytics through the application's default tracker.
 * Nothing is sent while there is no application (and so no tracker) yet.
 */
public class Analytic {

    public static void sendScreenView(String screenName) {
        Tracker tracker = getTracker();
        if (tracker == null) {
            return;
        }
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * A null value sends the event without a value.
     */
    public static void setData(String category, String action, String label, Long value) {
        Tracker tracker = getTracker();
        if (tracker == null) {
            return;
        }
        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label);
        if (value != null) {
            event.setValue(value);
        }
        tracker.send(event.build());
    }

    private static Tracker getTracker() {
        ETrackApp app = ETrackApp.getApp();
        return app == null ? null : app.getDefaultTracker();
    }
}
