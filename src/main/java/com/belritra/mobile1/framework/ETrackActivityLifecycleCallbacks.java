/*
 * Detects when the whole app moves between foreground and background, as opposed to switching
 * activities. Pausing an activity starts a 2-second timer; if another activity resumes in that
 * time the timer is cancelled, otherwise the timer marks the app as backgrounded and broadcasts
 * it. Resuming marks the app as foregrounded, clears notifications if it had been backgrounded,
 * and, for a logged-in user with an initialized route store, runs queued notifications and
 * restarts notifications and geofencing if they were stopped.
 */
package com.belritra.mobile1.framework;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.belritra.mobile1.activities.ETrackApp;

import java.util.Timer;
import java.util.TimerTask;

public class ETrackActivityLifecycleCallbacks {

    /**
     * Grace period for one activity to pause and the next to resume without counting as leaving
     * the app.
     */
    private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;
    private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;


    public void onActivityResumed(Activity activity) {
        ETrackApp.setCurrentActivity(activity);
        ETrackApp myApp = ETrackApp.getApp();

        if (Utility.isLoggedIn() && RouteStore.getInstance().isInitialized()) {

            // Read before stopActivityTransitionTimer at the end of this method resets the
            // background state.
            boolean enteringForeground = myApp.isAppInBackground();
            PersistentNotificationQueue.getInstance().run(enteringForeground);

            if (enteringForeground && !NotificationCenter.getInstance().isRunning())
            {
                NotificationCenter.getInstance().setupNotifications();
                GeofenceManager.getInstance().startGeofencing();
            }
        }

        stopActivityTransitionTimer();
    }

    public void onActivityPaused(Activity activity) {
        startActivityTransitionTimer();
    }

    private void startActivityTransitionTimer() {
        // A cancelled Timer cannot be scheduled again, so each pause makes a new one. Its task
        // runs on the timer's own thread, not the main thread.
        this.mActivityTransitionTimer = new Timer();
        this.mActivityTransitionTimerTask = new TimerTask() {
            @Override
            public void run() {
                setAppInBackground(true);
            }
        };

        this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask, MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    private void stopActivityTransitionTimer() {
        if (this.mActivityTransitionTimerTask != null) {
            this.mActivityTransitionTimerTask.cancel();
        }

        if (this.mActivityTransitionTimer != null) {
            this.mActivityTransitionTimer.cancel();
        }

        this.setAppInBackground(false);
    }

    /**
     * Going to background broadcasts on each call; going to foreground broadcasts and clears
     * notifications only if the app was in background, so resuming right after another activity's
     * pause changes nothing.
     */
    private void setAppInBackground(boolean appWillMoveToBackground) {
        ETrackApp eTrackApp = ETrackApp.getApp();
        boolean appWasInBackground = eTrackApp.inBackground;

        eTrackApp.inBackground = appWillMoveToBackground;

        if (appWillMoveToBackground) {
            sendAppStatusChangedBroadcast(true);
            Utility.logInfo("ETrack_General", "ETrack moved to BACKGROUND");
        } else if (appWasInBackground) {
            sendAppStatusChangedBroadcast(false);
            NotificationCenter.getInstance().clearAllNotifications();
            Utility.logInfo("ETrack_General", "ETrack moved to FOREGROUND");
        }
    }

    /**
     * Sends a local broadcast, received only inside this app's process, with action
     * "app-status-changed" and a boolean "background" extra.
     */
    private void sendAppStatusChangedBroadcast(boolean inBackground) {
        Intent intent = new Intent("app-status-changed")
                .putExtra("background", inBackground);
        LocalBroadcastManager.getInstance(ETrackApp.getApp()).sendBroadcast(intent);
    }

}
