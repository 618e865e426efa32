/*
 * Ends a driver's session: it stops sync, clears notifications, geofences and stored data, then
 * restarts the app at the startup screen. The instance methods get the activity and the cancel
 * callback from the ISessionHandler. The static logoutUser does the actual teardown, so it can run
 * without an instance. The session-expired and lookup-data-failure paths first show a dialog and
 * log out only when the user presses OK. Cancelling the expiry dialog hands control to
 * handler.onLogoutCancel instead.
 */
package com.belritra.mobile1.handlers;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.belritra.mobile1.R;
import com.belritra.mobile1.activities.ETrackApp;
import com.belritra.mobile1.activities.StartupActivity;
import com.belritra.mobile1.controls.EtrackAlertDialogBuilder;
import com.belritra.mobile1.framework.Analytic;
import com.belritra.mobile1.framework.Firebase.FirebaseConnectionManager;
import com.belritra.mobile1.framework.GeofenceManager;
import com.belritra.mobile1.framework.NotificationCenter;
import com.belritra.mobile1.framework.RouteStore;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.framework.fcm.FcmService;
import com.belritra.mobile1.model.ContractorDetail;
import com.belritra.mobile1.model.data.AppVersion;
import com.belritra.mobile1.model.data.GeofenceIdStore;
import com.belritra.mobile1.model.data.PushNotification;
import com.belritra.mobile1.model.data.Route;
import com.belritra.mobile1.model.data.transactions.ImageTransaction;
import com.belritra.mobile1.model.data.transactions.StopGeofenceTransitionsTransaction;
import com.belritra.mobile1.services.GeoLocationService;
import com.belritra.mobile1.syncadapter.AlarmReceiver;
import com.belritra.mobile1.syncadapter.RequestManager;

public class UserSessionHandler {
    private final ISessionHandler handler;

    public UserSessionHandler(ISessionHandler handler) {
        this.handler = handler;
    }

    /**
     * The expired state is stored before the dialog appears, so it stays recorded even if the user
     * picks Cancel. The dialog is attached to ETrackApp's current activity, while the log text
     * comes from the handler's activity.
     */
    public void logoutOnSessionExpired() {
        Settings.getInstance().setSessionAsExpired();
        Analytic.setData("Activity", "SessionExpire", "RoutesActivity", null);
        Utility.logInfo("ETrack_RoutesActivity", String.format(handler.getActivity().getString(R.string.log_msg_session_expired),
                Settings.getInstance().getDriverId()));

        new EtrackAlertDialogBuilder(ETrackApp.getCurrentActivity())
                .setMessage(R.string.SessionExpired)
                .setNegativeButton(R.string.cancel, (dialog, which) -> handler.onLogoutCancel())
                .setPositiveButton(R.string.ok_button_text, (dialog, which) -> {
                    dialog.dismiss();
                    logoutUser();
                }).show();
    }
    
    public void logoutUser() {
    	logoutUser(handler.getActivity(), handler.getActivity());
    }
    
    /**
     * context must be non-null because it is used for strings and for the alarm service. activity
     * may be null: data is still cleared, but no screen change happens.
     */
    public static void logoutUser(Activity activity, Context context) {
        // Firebase and sync are shut down first, so nothing can write new data while the stores
        // below are being deleted.
        FirebaseConnectionManager.getInstance().dispose();
        stopSync(context);

        // The driver id is read before clearAllData calls logoutDriver, so the success log can
        // still name the driver.
        String driverId = Settings.getInstance().getDriverId();

        // Topic unregistration and stored push notifications are handled only when notifications
        // are enabled in Settings.
        if(Settings.getInstance().showNotifications()) {
            FcmService.unregisterTopics();
            clearPushNotifications();
        }

        clearEnRouteNotifications();
        clearChatNotifications();
        clearGeofences();
        RouteStore.getInstance().clearRoutes();
        clearAllData();

        Utility.logInfo("ETrack_AuthenticatorActivity",
                String.format(context.getString(R.string.log_msg_for_success_logout), driverId));

        showLoginScreen(activity);
    }


    private static void clearChatNotifications() {
        NotificationCenter notificationCenter = NotificationCenter.getInstance();
        notificationCenter.clearChatNotifications();
    }

    private static void clearPushNotifications() {
        PushNotification.removeAll();
    }

    private static void clearEnRouteNotifications() {
        NotificationCenter notificationCenter = NotificationCenter.getInstance();
        notificationCenter.clearAllETANotifications();
    }

    private static void clearGeofences() {
        GeofenceManager geofenceManager = GeofenceManager.getInstance();
        geofenceManager.removeGeofences();
    }

    /**
     * Only processed image and geofence-transition transactions are deleted; unprocessed ones are
     * kept. Routes, contractor details, geofence ids, app versions and storage directories are
     * removed entirely. The driver is then logged out of Settings and the location alarm is
     * cancelled.
     */
    private static void clearAllData() {
        Route.deleteAll();
        ContractorDetail.deleteAll();
        ImageTransaction.deleteProcessed();
        StopGeofenceTransitionsTransaction.deleteProcessed();
        GeofenceIdStore.deleteAll();
        AppVersion.clearAll();
        Utility.Storage.deleteDirectories();
        Settings.getInstance().logoutDriver();
        GeoLocationService.cancelAlarm();
    }

    private static void showLoginScreen(Activity activity) {
        if (activity != null) {
            // The current activity is finished. NEW_TASK|CLEAR_TASK then drops the rest of the
            // back stack, so Back cannot return to a logged-in screen. The isLogOut extra marks
            // this launch as coming from a logout.
            activity.finish();
            Intent intent = new Intent(activity, StartupActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .putExtra("isLogOut", true);

            activity.startActivity(intent);
        }
    }
    

    /**
     * Returns true after the expiry dialog has been started, so the caller can stop its own work.
     * It returns false with no side effects otherwise.
     */
    public boolean checkIfSessionHasExpired() {
        if (Settings.getInstance().hasSessionExpired()) {
            logoutOnSessionExpired();
            return true;
        }

        return false;
    }
    
    /**
     * The RequestManager is stopped only when it is running. The PendingIntent, built with
     * AlarmReceiver and request code 0, matches an alarm registered the same way, which
     * AlarmManager.cancel then removes.
     */
    private static void stopSync(Context activity) {
    	RequestManager requestManager = RequestManager.getInstance();
    	if(requestManager.isRunning()) {
    		requestManager.stop();
    	}
    	
    	Intent alarmIntent = new Intent(activity, AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
    
    /**
     * Only RequestManager is stopped here. The alarm is cancelled later, by stopSync inside
     * logoutUser, once OK is pressed. The dialog offers no cancel button.
     */
    public void logoutOnLookupDataFailed() {
    	if(RequestManager.getInstance().isRunning()) {
    		RequestManager.getInstance().stop();
    	}
    	
    	new EtrackAlertDialogBuilder(handler.getActivity())
                .setMessage(R.string.logout_on_lookupdata_failure)
                .setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        logoutUser();
                    }
                })
                .show();
    }

}
