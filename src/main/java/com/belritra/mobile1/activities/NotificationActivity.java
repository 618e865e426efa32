/*
 * Handles taps on the app's notifications without showing a screen of its own. Geofence and eta
 * notifications resolve the stop from the intent and store a NotificationData in the persistent
 * queue. If the app tracks no current activity, they also start RoutesActivity in a new task. The
 * email command types pass their type string straight to RoutesActivity. Resume and pause are
 * reported to the app's activity lifecycle tracker.
 */
package com.belritra.mobile1.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belritra.mobile1.framework.NotificationAction;
import com.belritra.mobile1.framework.NotificationData;
import com.belritra.mobile1.framework.PersistentNotificationQueue;
import com.belritra.mobile1.framework.RouteStore;
import com.belritra.mobile1.model.IStop;

public class NotificationActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent receivedIntent = getIntent();
        String notificationType = receivedIntent.getStringExtra("notification-type");

        // The "notification-type" string extra picks the branch; the handled cases close this
        // activity right after dispatching.
        switch (notificationType)
        {
            case "Geofence":
                handleNotification(receivedIntent, NotificationAction.GeofenceEntered);
                finish();
                break;

            case "eta":
                handleNotification(receivedIntent, NotificationAction.EtaPrecall);
                finish();
                break;

            case "CMD-EMAILLOG":
            case "CMD-EMAILDB":
                Intent dashboard = new Intent(getBaseContext(), RoutesActivity.class);
                dashboard.putExtra("notification-type", notificationType);
                startActivity(dashboard);
                finish();
                break;

            default:
                break;
        }
    }

    private void handleNotification(Intent receivedIntent, NotificationAction notificationAction){

        // Without a matching stop, nothing is queued or launched.
        IStop stop = RouteStore.getInstance().getStopBy(receivedIntent);

        if (null == stop)
            return;

        // The notification is stored before any screen is started, so it is already in place when
        // that screen runs.
        PersistentNotificationQueue.getInstance().setCurrentNotification(new NotificationData(stop, notificationAction));

        // When an activity is already current, only the queued notification is set. Otherwise
        // RoutesActivity gets the notification's type and stop, and DrawerManager sets it there.
        if (null == ETrackApp.getCurrentActivity()) {
            Intent dashboard = new Intent(getBaseContext(), RoutesActivity.class);
            dashboard.putExtras(receivedIntent);
            // NEW_TASK is set because the start comes from outside any running screen of the app.
            dashboard.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(dashboard);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Reporting resume and pause keeps the app's view of the current activity up to date.
        ETrackApp.getActivityLifeCycle().onActivityResumed(this);
    }

    @Override
    public void onPause(){
        super.onPause();
        ETrackApp.getActivityLifeCycle().onActivityPaused(this);
    }

}
