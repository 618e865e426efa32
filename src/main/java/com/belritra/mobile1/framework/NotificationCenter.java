/*
 * Drives the app's system notifications from one shared instance: pre-call ETA alarms for stops, a
 * summary of unread push notifications, chat messages grouped per route, geofence entry alerts and
 * two diagnostic export commands. initialize must run first, because it creates the stop lists and
 * subscribes to local broadcasts. After that, each successful "download-complete" broadcast reruns
 * setupNotifications. That method rebuilds the ETA schedule: each eligible stop either gets an
 * AlarmManager alarm at the start of its calling window or is queued straight into
 * PersistentNotificationQueue. Each kind of system notification keeps its own tag and id, so a new
 * post replaces the older one and cancel calls must use the same pair.
 */
package com.belritra.mobile1.framework;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.annimon.stream.Stream;
import com.annimon.stream.function.Predicate;
import com.belritra.mobile1.R;
import com.belritra.mobile1.activities.BaseActivity;
import com.belritra.mobile1.activities.ChatActivity;
import com.belritra.mobile1.activities.ETrackApp;
import com.belritra.mobile1.activities.NotificationActivity;
import com.belritra.mobile1.activities.NotificationCenterActivity;
import com.belritra.mobile1.activities.RoutesActivity;
import com.belritra.mobile1.model.GeofenceNotificationViewModel;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.data.PushNotification;
import com.belritra.mobile1.model.data.Route;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.services.NotificationReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Holds in-memory ETA bookkeeping and per-route chat history; none of this state is saved by the
 * class itself, so it starts empty whenever the instance is created.
 */
public class NotificationCenter {
	/**
	 * Matched case-insensitively against the part after the dash in a command passed to
	 * showPushNotificationForCommand.
	 */
	public static final String EMAILLOG = "EMAILLOG";
	public static final String EMAILDB = "EMAILDB";
    private static NotificationCenter instance;
    /**
     * Only ever set to null in this class and only read by isRunning, so isRunning here depends on
     * stopsToNotify alone.
     */
    private IStop currentStop;
    /**
     * Stops whose pre-call is due or still pending. It is null until initialize runs, and
     * clearAllETANotifications replaces it with a new empty list.
     */
    private Queue<IStop> stopsToNotify;
    /**
     * Stops that have a future alarm, tracked so clearAllETANotifications knows which alarms and
     * ETA notifications to cancel.
     */
    private List<IStop> stopsToRegister;

    /**
     * Caps the lines in the expanded inbox view for both push and chat notifications; messages
     * past the cap are only counted in the summary text.
     */
    private final int MAX_PUSH_NOTIFICATION_COLLAPSED = 5;
    /**
     * Push summaries and the background export prompt are both posted with this id under the same
     * tag, so either one replaces the other.
     */
    private final int PUSH_NOTIFICATION_ID = 0;
    /**
     * Maps a route id to its chat messages in arrival order, with the newest last; the map is
     * emptied by clearChatNotifications and clearAllNotifications.
     */
    private HashMap<String, List<String>> chatMessageNotifications = new HashMap<String, List<String>>();

    private NotificationCenter() {
    };

    /**
     * Creates the instance lazily on the first call and returns that same object on every later
     * call.
     */
    public static NotificationCenter getInstance() {
        if (instance == null) {
            instance = new NotificationCenter();
        }
        return instance;
    }

    /**
     * Clears the earlier alarms and lists first, so repeated calls (one per successful download)
     * do not leave stale alarms or duplicate list entries. It then adds the stop with a pending
     * manual pre-call and schedules or queues each eligible stop.
     */
    public void setupNotifications() {
        clearAllETANotifications();
        // Must follow the clear step, because clearing replaces stopsToNotify and would drop the
        // stop added here.
        addStopForWhichManualPreCallStatusIsPending();
        List<IStop> baseStops = Stop.getIStopsEligibleForPreCall();
        for (IStop stop : baseStops) {
            showOrRegisterNotificationFor(stop);
        }
    }

    /**
     * Passes the current time as the fire date, so the alarm is already due when it is set and
     * AlarmManager delivers it at once; the stop is not added to stopsToRegister.
     */
    public void registerNotificationForStop(IStop baseStop) {
        registerNotificationFor(baseStop, Calendar.getInstance().getTimeInMillis());
    }

    /**
     * Needs initialize to have run first, because both loops iterate stopsToRegister.
     */
    public void clearAllETANotifications() {
        for (IStop baseStop : stopsToRegister) {
            // AlarmManager.cancel removes alarms whose PendingIntent equals the rebuilt one: same
            // request code (the pre-call notification id), same target service and same intent
            // data. Extras are not compared.
            AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(getPendingIntent(baseStop));
        }
        //cancelling all eta notifications that are yet to be fired
        for (IStop baseStop : stopsToRegister) {
            getNotificationManager(getContext()).cancel(baseStop.getPrecallNotificationID().intValue());
        }
        // The lists are reset only after both loops, because the loops still read stopsToRegister.
        stopsToNotify = new LinkedList<IStop>();
        stopsToRegister = new ArrayList<IStop>();
        currentStop = null;
    }

    /**
     * Call once before any scheduling method. It registers the download receiver and starts with
     * empty lists and no current stop.
     */
    public void initialize() {
        subscribeToBroadcastEvents();
        stopsToNotify = new LinkedList<IStop>();
        stopsToRegister = new ArrayList<IStop>();
        currentStop = null;
    }

    /**
     * Only unregisters the broadcast receiver; alarms, lists and posted notifications are left as
     * they are.
     */
    public void finish() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
    }

    public boolean isRunning() {
        return currentStop != null || hasNotifications();
    }

    public boolean hasNotifications() {
        return !stopsToNotify.isEmpty();
    }

    /**
     * Snoozes a stop by five minutes, for example a call at 10:00 sets the alarm for 10:05.
     * AlarmManager.set replaces any alarm with an equal PendingIntent, so an earlier alarm for the
     * same stop is superseded.
     */
    public void remindFor(IStop baseStop) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, 5);
        registerNotificationFor(baseStop, calendar.getTimeInMillis());
    }

    /**
     * Cancels the stop's alarm and its posted ETA notification, then drops the stop from both
     * lists.
     */
    public void removeNotificationFor(IStop baseStop) {
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getPendingIntent(baseStop));
        // This cancels by tag (the ID as text) and ETA_NOTIFICATION_ID, while
        // clearAllETANotifications cancels by the untagged int ID; the two calls match different
        // notification keys.
        getNotificationManager(getContext()).cancel(String.valueOf(baseStop.getPrecallNotificationID()), Constants.ETA_NOTIFICATION_ID);
        // Membership and removal compare entity id and route key, not object identity, so a
        // freshly loaded copy of the same stop still matches.
        if (isStopInRegisteredList(baseStop))
            removeStopFromRegisteredList(baseStop);
        if (isStopInNotificationList(baseStop))
            removeStopFromNotificationList(baseStop);
    }

    /**
     * Reschedules a stop after its data changes. A stop inside a combined stop is handled through
     * its parent, looked up by group id and route key, so the alarm and notification belong to the
     * group as a whole.
     */
    public void updateFor(IStop baseStop) {
        if (!baseStop.isIncludedInCombinedStop()) {
            removeNotificationFor(baseStop);
            showOrRegisterNotificationFor(baseStop);
        } else {
            IStop parentStop = RouteStore.getInstance().getStop(baseStop.getGroupId(), baseStop.getRoutePKey());
            removeNotificationFor(parentStop);
            showOrRegisterNotificationFor(parentStop);
        }
    }

    /**
     * Turns a fired alarm or geofence intent into the queue's current notification, with the stop
     * resolved from the intent's extras. Only the exact, case-sensitive types "eta" and "Geofence"
     * set an action; any other type leaves the action null and the log tag empty.
     */
    public void handleNotification(Intent receivedIntent, String notificationType) {
        String logTag = "";
        NotificationAction notificationAction = null;
        IStop stop = RouteStore.getInstance().getStopBy(receivedIntent);
        if (notificationType.equals("eta")) {
            logTag = "ETrack_EtaNotification";
            notificationAction = NotificationAction.EtaPrecall;
        } else if (notificationType.equals("Geofence")) {
            logTag = "ETrack_Geofence";
            notificationAction = NotificationAction.GeofenceEntered;
        }
        if (stop == null) {
            // Missing extras appear as -1 in the log because those are the defaults passed to the
            // getters.
            Utility.logError(logTag, String.format("Failed to get stop because of missing StopPKey %s or GroupId %s or RoutePKey %s", receivedIntent.getLongExtra("stopPKey", -1), receivedIntent.getIntExtra("GroupId", -1), receivedIntent.getLongExtra("routePKey", -1)));
        } else {
            PersistentNotificationQueue.getInstance().setCurrentNotification(new NotificationData(stop, notificationAction));
        }
    }

    /**
     * The body and inbox lines come from today's unread list, whose last element is treated as the
     * newest. The notification argument only supplies the expanded text when exactly one is
     * unread. With nothing unread, the method returns without posting.
     */
    public void showPushNotification(PushNotification notification) {
        NotificationManager notificationManager = getNotificationManager(getContext());
        List<PushNotification> unreadNotifications = PushNotification.getAllUnreadForToday();
        int numberOfNotifications = unreadNotifications.size();
        if (numberOfNotifications == 0) {
            return;
        }
        PushNotification latestNotification = unreadNotifications.get(numberOfNotifications - 1);
        // Tapping the notification opens the notification center screen.
        PendingIntent contentIntent =
                PendingIntent.getActivity(ETrackApp.getApp(),
                        0, new Intent(ETrackApp.getApp(),
                                NotificationCenterActivity.class), 0);

        NotificationCompat.Builder builder;
        builder = new NotificationCompat.Builder(getContext())
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(ETrackApp.getApp().getResources(), R.drawable.ic_launcher))
                .setAutoCancel(true).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setContentText(latestNotification.message)
                .setContentIntent(contentIntent);

        if (numberOfNotifications == 1) {
            builder
                    .setContentTitle("eTrack")
                    .setStyle(new NotificationCompat
                            .BigTextStyle()
                            .bigText(notification.message))
            ;
        } else {
            NotificationCompat.InboxStyle summaryBuilder = new NotificationCompat.InboxStyle();
            // Walks backwards from the newest and stops at the cap. For example, with 7 unread it
            // adds items 6 down to 2 and the summary reads "2 more. Please sync to get updates".
            for (int i = 0; i < numberOfNotifications && i != MAX_PUSH_NOTIFICATION_COLLAPSED; i++) {
                summaryBuilder.addLine(unreadNotifications.get(numberOfNotifications - 1 - i).message);
            }
            summaryBuilder.setSummaryText(numberOfNotifications > MAX_PUSH_NOTIFICATION_COLLAPSED ? numberOfNotifications - MAX_PUSH_NOTIFICATION_COLLAPSED + " more. Please sync to get updates"
                            : "Please sync to get updates");
            builder
                    .setContentTitle(numberOfNotifications + " new notifications")
                    .setStyle(summaryBuilder);
        }
        // Fixed tag and id, so each call replaces the previous push summary instead of adding
        // another.
        notificationManager.notify("XPOPushNotifications", PUSH_NOTIFICATION_ID, builder.build());
    }

    /**
     * In the foreground the command runs at once. The command must split on "-" into exactly two
     * parts: "x-EMAILDB" runs exportDB, while "a-b-EMAILDB" has three parts and does nothing.
     */
    public void showPushNotificationForCommand(String command) {
    	//checking the applications background mode
    	if (ETrackApp.getApp().isAppInBackground()) {
    		//app is in background: post a notification the user taps to run the export
    		handleCriticalExportNotification(command);
        } else {
        	String [] strings = command.split("-");
        	if(strings.length == 2){
        		if (strings[1].equalsIgnoreCase(EMAILLOG)) {
        			sendEmail();
        		} else if (strings[1].equalsIgnoreCase(EMAILDB)) {
        			exportDB();
        		}
        	}
        }
        
    }

    /**
     * Removes only the system notification; the unread push records are left alone.
     */
    public void clearPushNotificationsFromSystemNotificationCenter() {
        getNotificationManager(getContext()).cancel("XPOPushNotifications",
                PUSH_NOTIFICATION_ID);

    }

    /**
     * Appends the message to the route's history before building the notification; the history
     * keeps growing until the chat notifications are cleared.
     */
    public void showChatPushNotification(String message, String routeId) {
        if (chatMessageNotifications.get(routeId) == null) {
            chatMessageNotifications.put(routeId, new ArrayList<String>());
            chatMessageNotifications.get(routeId).add(message);
        } else {
            chatMessageNotifications.get(routeId).add(message);
        }

        NotificationManager notificationManager = getNotificationManager(getContext());

        Intent intent = getChatIntent(routeId);

        // Using the route's pKey as the request code keeps each route's pending intent separate
        // from every other route's.
        PendingIntent contentIntent =
                PendingIntent.getActivity(ETrackApp.getApp(),
                        Route.getById(routeId).pKey.intValue(), intent, 0);

        NotificationCompat.Builder builder;
        builder = new NotificationCompat.Builder(getContext())
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(ETrackApp.getApp().getResources(), R.drawable.ic_launcher))
                .setAutoCancel(true).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setContentText(message)
                .setContentIntent(contentIntent);

        // Counted after the append, so it is always at least 1.
        int numberOfNotifications = chatMessageNotifications.get(routeId).size();
        if (numberOfNotifications == 1) {
            String notificationText = String.format("%s: %s", routeId, message);
            builder
                    .setContentTitle("eTrack")
                    .setStyle(new NotificationCompat
                            .BigTextStyle()
                            .bigText(notificationText));
        } else {
            NotificationCompat.InboxStyle summaryBuilder = new NotificationCompat.InboxStyle();
            // Same newest-first walk as for push notifications. For example, 8 messages show the
            // newest 5 and the summary "3 more. Please respond".
            for (int i = 0; i < numberOfNotifications && i != MAX_PUSH_NOTIFICATION_COLLAPSED; i++) {
                summaryBuilder.addLine(String.format("%s: %s", routeId, chatMessageNotifications.get(routeId).get(numberOfNotifications - 1 - i)));
            }
            summaryBuilder.setSummaryText(
                    numberOfNotifications > MAX_PUSH_NOTIFICATION_COLLAPSED ?
                            numberOfNotifications - MAX_PUSH_NOTIFICATION_COLLAPSED
                                    + " more. Please respond"
                            : "Please respond");
            builder
                    .setContentTitle(numberOfNotifications + " new messages")
                    .setStyle(summaryBuilder);
        }
        // Posted with the route's pKey as id, so each route has one notification that is replaced
        // on every new message.
        notificationManager.notify("XPOChatNotifications", Route.getById(routeId).pKey.intValue(), builder.build());
    }

    @NonNull
    private Intent getChatIntent(String routeId) {
        Intent intent;
        if (ETrackApp.getCurrentActivity() == null) {
            Utility.logInfo("ETrack_ChatComponent", "App purged from memory. Setting Dashboard intent");
            intent = new Intent(ETrackApp.getApp(), RoutesActivity.class);
            intent.setAction("shoudl-start-chat-activity");

        } else {
            Utility.logInfo("ETrack_ChatComponent", "App is in memory. Setting ChatActivity intent");
            intent = new Intent(ETrackApp.getApp(), ChatActivity.class);

        }
        intent.putExtra("routeId", routeId);
        return intent;
    }

    /**
     * Cancels each route's chat notification by pKey, then drops the history so the next message
     * starts again at a count of 1.
     */
    public void clearChatNotifications() {
        for (String routeId : chatMessageNotifications.keySet()) {
            getNotificationManager(getContext()).cancel("XPOChatNotifications", Route.getById(routeId).pKey.intValue());
        }
        chatMessageNotifications = new HashMap<String, List<String>>();
    }

    /**
     * Only stops that can arrive are queued. A visible notification is posted only while the app
     * is in the background; in the foreground the queue entry alone is added.
     */
    public void handleGeofenceEntry(GeofenceNotificationViewModel notificationViewModel, IStop stop) {
        if (stop != null && stop.canArrive()) {
            //queueing the geofence entry for this stop
            PersistentNotificationQueue.getInstance().addNotification(new NotificationData(stop, NotificationAction.GeofenceEntered));
            if (ETrackApp.getApp().isAppInBackground()) {
                showGeofenceEntryNotification(notificationViewModel, stop);
            }
        }
    }

    /**
     * The view model's Uri is set as the intent data. Intent equality includes data, so geofences
     * with different Uris get separate PendingIntents even though they share request code 0.
     */
    public void showGeofenceEntryNotification(GeofenceNotificationViewModel notificationViewModel, IStop stop) {
        NotificationManager notificationManager = getNotificationManager(getContext());
        Intent intent = BaseActivity
                .addStopInformationToIntent(new Intent(ETrackApp.getApp(),
                                NotificationActivity.class),
                        stop);
        intent.putExtra("notification-type", "Geofence");
        intent.setData(notificationViewModel.Uri());
        PendingIntent contentIntent =
                PendingIntent.getActivity(ETrackApp.getApp(),
                        0, intent, 0);

        NotificationCompat.Builder builder;
        builder = new NotificationCompat.Builder(getContext())
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(ETrackApp.getApp().getResources(), R.drawable.ic_launcher))
                .setAutoCancel(true).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setContentText(notificationViewModel.message())
                .setContentIntent(contentIntent)
                .setContentTitle("eTrack")
                .setStyle(new NotificationCompat
                        .BigTextStyle()
                        .bigText(notificationViewModel.message()));

        // Posted under the geofence tag with the view model's id. geofenceExited and
        // clearAllGeofenceNotifications cancel with stop.getNotificationId(), so they only reach
        // this notification when the two ids are equal.
        notificationManager.notify("XPOGeofenceNotifications", notificationViewModel.notificationId(), builder.build());
        Utility.logInfo("ETrack_Geofence", "Showing geofence notification for " + notificationViewModel.logPrintableIdentity());
        //sending analytics
        Analytic.setData("BackgroundAction", "GeofenceNotificationDisplayed", "GeofenceIntentService", null);
    }

    /**
     * A positive stored key marks a stop whose manual pre-call status is still pending. That stop
     * is put straight into stopsToNotify with no alarm.
     */
    private void addStopForWhichManualPreCallStatusIsPending() {
        long stopPKey = Settings.getInstance().getManualPreCallStatusPendingForStop();
        if (stopPKey > 0) {
            Stop stop = Stop.getByPKey(stopPKey);
            stopsToNotify.add(stop);
        }
    }

    /**
     * Picks one of three cases by the calling window. For a 9:00–10:00 window, at 8:30 an alarm is
     * set for 9:00, at 9:30 the stop is queued at once, and at 10:15 (or exactly at 10:00, since
     * before() is strict) nothing happens.
     */
    private void showOrRegisterNotificationFor(IStop baseStop) {
        Date startTime = baseStop.getCallingWindowStartTime().getTime();
        Date endTime = baseStop.getCallingWindowEndTime().getTime();
        Calendar cal = Calendar.getInstance();
        Date currentDate = cal.getTime();
        if (currentDate.before(startTime)) {
            stopsToRegister.add(baseStop);
            registerNotificationFor(baseStop, baseStop.getCallingWindowStartTime().getTimeInMillis());
        } else if (currentDate.before(endTime)) {
            PersistentNotificationQueue.getInstance().addNotification(new NotificationData(baseStop, NotificationAction.EtaPrecall));
        }
    }

    private void registerNotificationFor(IStop baseStop, long fireDate) {
        PendingIntent pendingIntent = getPendingIntent(baseStop);

        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device. On newer Android versions set()
        // may deliver the alarm somewhat later than requested.
        alarmManager.set(AlarmManager.RTC_WAKEUP, fireDate, pendingIntent);
        Utility.logInfo("ETrack_EtaNotification", "Notification alarm set for '" + baseStop.getStopType() + "' stop(s): " + baseStop.getCSVPKeys());
    }

    /**
     * Builds an intent for the NotificationReceiver service with the stop's extras and type "eta",
     * using the pre-call notification id as the request code. FLAG_CANCEL_CURRENT cancels any
     * existing equal PendingIntent before creating a new one, so the extras are always the current
     * ones.
     */
    private PendingIntent getPendingIntent(IStop baseStop) {
        Intent intent = BaseActivity.addStopInformationToIntent(new Intent(getContext(), NotificationReceiver.class), baseStop);
        intent.putExtra("notification-type", "eta");
        return PendingIntent.getService(getContext(), baseStop.getPrecallNotificationID().intValue(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * "EtaNotificationComplete" is subscribed too, but the receiver below acts only on
     * "download-complete".
     */
    private void subscribeToBroadcastEvents() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("EtaNotificationComplete");
        filter.addAction("download-complete");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver, filter);
    }

    /**
     * Rebuilds the ETA schedule only when a download finished with IsSuccess true; failed
     * downloads leave the current schedule in place.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("download-complete") && intent.getBooleanExtra("IsSuccess", false)) {
                setupNotifications();
            }
        }
    };

    private NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Every system service and PendingIntent here uses the application context, so nothing depends
     * on which activity is showing.
     */
    private Context getContext() {
        return ETrackApp.getApp();
    }

    /**
     * Removes every matching entry, not just the first, using the same entity-id and route-key
     * match as the lookups.
     */
    private void removeStopFromRegisteredList(IStop baseStop) {
        Iterator<IStop> i = stopsToRegister.iterator();
        while (i.hasNext()) {
            IStop stop = i.next();
            if (stop.getEntityId().equals(baseStop.getEntityId()) && stop.getRoutePKey().equals(baseStop.getRoutePKey())) {
                i.remove();
            }
        }
    }

    private void removeStopFromNotificationList(IStop baseStop) {
        Iterator<IStop> i = stopsToNotify.iterator();
        while (i.hasNext()) {
            IStop stop = i.next();
            if (stop.getEntityId().equals(baseStop.getEntityId()) && stop.getRoutePKey().equals(baseStop.getRoutePKey())) {
                i.remove();
            }
        }

    }

    /**
     * An empty list short-circuits to false; otherwise any stop with the same entity id and route
     * key counts as a match.
     */
    private boolean isStopInNotificationList(final IStop baseStop) {
        return stopsToNotify.size() == 0 ? false : Stream.of(stopsToNotify).anyMatch(new Predicate<IStop>() {
            @Override
            public boolean test(IStop stop) {
                return stop.getEntityId().equals(baseStop.getEntityId()) && stop.getRoutePKey().equals(baseStop.getRoutePKey());
            }
        });
    }

    /**
     * Matches on entity id and route key, the same key that removeStopFromRegisteredList uses.
     */
    private boolean isStopInRegisteredList(final IStop baseStop) {
        return stopsToRegister.size() == 0 ? true : Stream.of(stopsToRegister).anyMatch(new Predicate<IStop>() {
            @Override
            public boolean test(IStop stop) {
                return stop.getEntityId().equals(baseStop.getEntityId()) && stop.getRoutePKey().equals(baseStop.getRoutePKey());
            }
        });
    }

    /**
     * Posts a prompt that opens NotificationActivity with the raw command as its type.
     */
    private void handleCriticalExportNotification(String command) {
        Utility.logInfo("ETrack_NotificationCenterActivity", "NotificationCenter notificationtype found app in background: ");
        NotificationManager notificationManager = getNotificationManager(getContext());
        Intent actualIntent = new Intent(ETrackApp.getApp(), NotificationActivity.class);
        actualIntent.putExtra("notification-type", command);
        // FLAG_UPDATE_CURRENT is needed because request code 0 and the same target make the
        // PendingIntents equal. Without it, an older command extra could be delivered instead of
        // this one.
        PendingIntent contentIntent =
                PendingIntent.getActivity(ETrackApp.getApp(),
                        0, actualIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder;
        builder = new NotificationCompat.Builder(getContext())
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(ETrackApp.getApp().getResources(), R.drawable.ic_launcher))
                .setAutoCancel(true).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setContentText("Tap to send info to server")
                .setContentIntent(contentIntent);

        builder
                .setContentTitle("eTrack")
                .setStyle(new NotificationCompat
                        .BigTextStyle()
                        .bigText("Tap to send info to server"));
        // Shares the push tag and id, so it replaces a visible push summary, and a later push
        // summary replaces it.
        notificationManager.notify("XPOPushNotifications", PUSH_NOTIFICATION_ID, builder.build());
    }

    private void sendEmail() {
    	// Passes an empty string to LogHelper.sendLogEmail; what gets sent is decided there.
    	LogHelper.sendLogEmail("");
	}

	private void exportDB() {
        // Needs a current activity, both to post to its UI thread and to start the chooser. The
        // file copy itself also runs on that thread.
        ETrackApp.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                File currentDB = ETrackApp.getApp().getDatabasePath("eTrack.db");
                File backupDB = Utility.Storage.getFile("eTrack.db");
                FileChannel src = null;
                FileChannel dst = null;
                try {
                    src = new FileInputStream(currentDB).getChannel();
                    dst = new FileOutputStream(backupDB).getChannel();
                    // The whole database file is copied in one transfer; the channels are closed
                    // again in the finally block whether or not the copy succeeds.
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                    Activity activity = ETrackApp.getCurrentActivity();
                    try {
                        activity.startActivity(
                                Intent.createChooser(
                                        new Intent(Intent.ACTION_SEND)
                                                .setType("plain/text")
                                                .putExtra(Intent.EXTRA_EMAIL, Settings.getInstance().getLogRecipients())
                                                .putExtra(Intent.EXTRA_SUBJECT, String.format("eTrack Db: %s", Settings.getInstance().getDriverId()))
                                                .putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + backupDB.getPath())),
                                        "Send Database"));
                    } catch (ActivityNotFoundException ex) {
                        // Shown when no app can handle the send intent; the copied file stays in
                        // storage.
                        Toast.makeText(activity, activity.getString(R.string.no_email_client), Toast.LENGTH_SHORT).show();
                    }
                } catch (IOException e) {
                    // A failed copy or open is logged and shown as a toast; the finally block
                    // still closes any channel that was opened.
                    e.printStackTrace();
                    Utility.logError("ETrack_NotificationCenter", "Database export failed: " + e.getMessage());
                    Toast.makeText(ETrackApp.getCurrentActivity(), "Database export failed", Toast.LENGTH_SHORT).show();
                } finally {
                    closeQuietly(src);
                    closeQuietly(dst);
                }
            }
        });

    }

    /**
     * Accepts null for channels that were never opened and only prints close errors. Closing an
     * already closed channel has no effect, so the second close in exportDB does nothing.
     */
    private static void closeQuietly(FileChannel channel) {
        if (channel == null) {
            return;
        }
        try {
            channel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels by each stop's notification id across every route; routes with no stops in
     * RouteStore are skipped. Queued geofence entries are not touched.
     */
    public void clearAllGeofenceNotifications() {
        final List<Route> routes = Route.all();
        for (Route r : routes) {
            List<IStop> stops = RouteStore.getInstance().getStops(r.pKey);
            if (stops != null) {
                for (IStop stop : stops) {
                    getNotificationManager(getContext()).cancel("XPOGeofenceNotifications", stop.getNotificationId());
                }
            }
        }
    }

    /**
     * Removes the visible alert and the queued GeofenceEntered entry built from the same stop and
     * action.
     */
    public void geofenceExited(IStop stop) {
        getNotificationManager(getContext()).cancel("XPOGeofenceNotifications", stop.getNotificationId());
        PersistentNotificationQueue.getInstance().removeNotification(new NotificationData(stop, NotificationAction.GeofenceEntered));
    }

    public void clearAllNotifications() {
        // cancelAll removes every notification this app has posted, ETA ones included. Only the
        // chat history is reset here; alarms and the ETA lists are not changed.
        getNotificationManager(getContext()).cancelAll();
        chatMessageNotifications = new HashMap<String, List<String>>();
    }
}
