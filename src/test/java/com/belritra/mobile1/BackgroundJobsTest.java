package com.belritra.mobile1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.service.notification.StatusBarNotification;
import android.widget.ListView;
import android.widget.TextView;

import com.belritra.mobile1.activities.AuthenticatorActivity;
import com.belritra.mobile1.activities.ETrackApp;
import com.belritra.mobile1.activities.NotificationCenterActivity;
import com.belritra.mobile1.activities.RoutesActivity;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.DashboardItem;
import com.belritra.mobile1.model.data.PushNotification;
import com.belritra.mobile1.services.GeoLocationService;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Background jobs (location tracking, geofencing, push messages, chat) and the drawer's other screens (metrics,
 * profile, feedback, system information and logs, completed shipments, what's new, help).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundJobsTest extends AppTest {

    /** A new process has accepted no location fix yet. */
    @Before
    public void noFixYet() throws Exception {
        Field currentLocation = GeoLocationService.class.getDeclaredField("mCurrentLocation");
        currentLocation.setAccessible(true);
        currentLocation.set(null, null);
    }

    @Test
    public void locationFixesAreUploadedOncePerRefreshInterval() {
        signIn();
        device.location(40.0010, -83.0020);
        device.location(40.0020, -83.0040);
        syncAlarm();
        List<JSONObject> uploaded = received("contractor/C1001/location");
        assertEquals(1, uploaded.size());
        assertEquals(40.0010, coordinate(uploaded.get(0), "Latitude"), 1e-9);
        assertEquals(-83.0020, coordinate(uploaded.get(0), "Longitude"), 1e-9);

        // The refresh interval (2 minutes in the seed) later the next fix is taken.
        device.passTime(Duration.ofMinutes(2));
        device.location(40.0100, -83.0200);
        syncAlarm();
        uploaded = received("contractor/C1001/location");
        assertEquals(2, uploaded.size());
        assertEquals(40.0100, coordinate(uploaded.get(1), "Latitude"), 1e-9);
    }

    @Test
    public void enteringAStopsCircleRecordsTheTransitionAndOffersArrival() {
        // Geofencing is on for stop 6001 in the seed; the dispatcher turns it on for 6011 of the other route too.
        JSONObject dublinStop = (JSONObject) stop(6011).get("Settings");
        dublinStop.put("EnableGeofence", true);
        dublinStop.put("GeofenceRadius", 200L);
        signIn();

        // From the crossdock to the first stop.
        device.location(39.9070, -82.9745);
        device.location(40.0512, -83.0208);
        assertPrompt("Arriving at Stop 1", "118 Oak Hollow Drive");
        device.button("negative");
        device.location(40.1085, -83.1530);
        assertPrompt("Arriving at Stop 1", "45 Meadow View");
        device.button("negative");
        // Stop 6012 has no geofence: no prompt there.
        device.location(40.1103, -83.1206);
        assertNull(device.openDialog());

        syncAlarm();
        List<Long> entered = new ArrayList<>();
        List<Long> exited = new ArrayList<>();
        for (JSONObject batch : received("stops/saveDriverTransition")) {
            for (Object t : (JSONArray) batch.get("Body")) {
                JSONObject transition = (JSONObject) t;
                long stopPKey = ((Number) transition.get("StopPKey")).longValue();
                if (!"0".equals(String.valueOf(transition.get("GeofenceEnteredAt"))) && !entered.contains(stopPKey)) {
                    entered.add(stopPKey);
                }
                if (!"0".equals(String.valueOf(transition.get("GeofenceExitedAt"))) && !exited.contains(stopPKey)) {
                    exited.add(stopPKey);
                }
            }
        }
        assertEquals(List.of(6001L, 6011L), entered);
        assertEquals(List.of(6001L, 6011L), exited);
    }


    @Test
    public void pushMessagesBecomeNotificationsWhoseTapOpensTheNotificationCentre() {
        settings().put("ShowNotifications", true);
        signIn();
        // The driver has switched to another app.
        ETrackApp.getApp().inBackground = true;
        device.push(message("type", "DataChange", "alert", "Stop 6002 moved to 3 PM", "route", "5001", "time", utcNow()));
        Notification shown = notification("XPOPushNotifications");
        assertEquals("eTrack", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stop 6002 moved to 3 PM", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        device.push(message("type", "Broadcast", "alert", "Depot closes at 6 PM"));
        // A message of no known type is not kept.
        device.push(message("alert", "Unknown kind of message"));
        shown = notification("XPOPushNotifications");
        assertEquals("2 new notifications", shown.extras.getString(Notification.EXTRA_TITLE));

        tap(shown);
        assertScreen(NotificationCenterActivity.class);
        String screen = device.screen();
        assertTrue(screen, screen.contains("Stop 6002 moved to 3 PM") && screen.contains("Depot closes at 6 PM"));
        assertTrue(screen, !screen.contains("Unknown kind of message"));
    }

    @Test
    public void notificationCentreListsReadsResyncsAndIsClearedAtLogout() {
        settings().put("ShowNotifications", true);
        signIn();
        device.push(message("type", "DataChange", "alert", "Stop 6002 moved to 3 PM", "route", "5001", "time", utcNow()));
        device.push(message("type", "Broadcast", "alert", "Depot closes at 6 PM"));
        assertEquals("2", drawerSubtitle("My Notifications"));

        drawer("My Notifications");
        assertScreen(NotificationCenterActivity.class);
        String screen = device.screen();
        assertTrue(screen, screen.contains("Stop 6002 moved to 3 PM") && screen.contains("Not Synced"));
        assertTrue(screen, screen.contains("Depot closes at 6 PM") && screen.contains("Message"));
        // The dispatcher's change: the route is now longer.
        route(5001).put("Miles", 52.4);
        device.menu("syncRoutes");
        screen = device.screen();
        assertTrue(screen, screen.contains("Synced") && !screen.contains("Not Synced"));
        device.back();
        assertScreen(RoutesActivity.class);
        assertTrue(device.screen().contains("52.4 miles"));
        assertEquals("", drawerSubtitle("My Notifications"));

        drawer("Log Out");
        device.button("positive");
        assertScreen(AuthenticatorActivity.class);
        assertEquals(0, PushNotification.getAll().size());
    }

    @Test
    public void remoteCommandsEmailTheLogsAndExportTheDatabase() {
        signIn();
        device.push(message("type", "Command", "alert", "CMD-EMAILLOG"));
        String sent = lastOutsideIntent();
        assertTrue(sent, sent.contains("android.intent.action.CHOOSER") && sent.contains("Send logs using"));
        assertTrue(new File(Utility.Storage.getZippedLogFilePath()).exists());

        device.push(message("type", "Command", "alert", "CMD-EMAILDB"));
        sent = lastOutsideIntent();
        assertTrue(sent, sent.contains("android.intent.action.CHOOSER") && sent.contains("Send Database"));
        assertTrue(Utility.Storage.getFile("eTrack.db").length() > 0);

        // A command the app does not know does nothing.
        int before = device.outsideIntents().size();
        device.push(message("type", "Command", "alert", "RESTART"));
        assertEquals(before, device.outsideIntents().size());

        // In the background the command waits for the driver to tap its notification.
        ETrackApp.getApp().inBackground = true;
        device.push(message("type", "Command", "alert", "CMD-EMAILLOG"));
        assertEquals(before, device.outsideIntents().size());
        Notification shown = notification("XPOPushNotifications");
        assertEquals("Tap to send info to server", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        tap(shown);
        sent = lastOutsideIntent();
        assertEquals(before + 1, device.outsideIntents().size());
        assertTrue(sent, sent.contains("Send logs using"));
    }

    @Test
    public void pushTopicsAreRegisteredForTheDriverAndDroppedAtLogout() {
        settings().put("ShowNotifications", true);
        signIn();
        assertEquals("[android, C1001, 4.4.00]", topics());
        syncAlarm();
        List<JSONObject> registrations = received("contractor/C1001/subscribeNotification");
        assertEquals(1, registrations.size());
        JSONObject registration = (JSONObject) registrations.get(0).get("Body");
        assertEquals(FirebaseInstanceId.getInstance().getToken(), registration.get("RegistrationId"));
        assertEquals("C1001", registration.get("DriverId"));

        drawer("Log Out");
        device.button("positive");
        assertEquals("[]", topics());
    }

    // ---- helpers

    /** Logs in as the seed's driver and saves the driver's signature: the routes screen. */
    private void signIn() {
        logIn();
        device.draw("signatureView");
        device.tap("Save", null);
        assertScreen(RoutesActivity.class);
    }

    /** The minute passes after which the sync alarm runs the upload queue. */
    private void syncAlarm() {
        device.passTime(Duration.ofSeconds(61));
    }

    /** What the backend received at a path (Path, Body), oldest first. */
    private List<JSONObject> received(String path) {
        List<JSONObject> found = new ArrayList<>();
        for (Object upload : backend.received) {
            if (path.equals(((JSONObject) upload).get("Path"))) {
                found.add((JSONObject) upload);
            }
        }
        return found;
    }

    private static double coordinate(JSONObject locationUpload, String name) {
        return ((Number) ((JSONObject) ((JSONObject) locationUpload.get("Body")).get("GeoCoordinate")).get(name)).doubleValue();
    }

    private JSONObject stop(long stopPKey) {
        for (Object r : (JSONArray) ((JSONObject) ((JSONArray) backend.data.get("Contractors")).get(0)).get("Routes")) {
            for (Object s : (JSONArray) ((JSONObject) r).get("Stops")) {
                if (((Number) ((JSONObject) s).get("PKey")).longValue() == stopPKey) {
                    return (JSONObject) s;
                }
            }
        }
        throw new AssertionError("no stop " + stopPKey);
    }

    /** The open dialog has this title and shows the text. */
    private void assertPrompt(String title, String text) {
        String screen = device.screen();
        assertTrue(screen, device.openDialog() != null && screen.contains("#alertTitle " + title) && screen.contains(text));
    }

    private JSONObject settings() {
        return (JSONObject) ((JSONObject) backend.data.get("Lookup")).get("Settings");
    }

    private JSONObject route(long routePKey) {
        for (Object r : (JSONArray) ((JSONObject) ((JSONArray) backend.data.get("Contractors")).get(0)).get("Routes")) {
            if (((Number) ((JSONObject) r).get("PKey")).longValue() == routePKey) {
                return (JSONObject) r;
            }
        }
        throw new AssertionError("no route " + routePKey);
    }

    private static Map<String, String> message(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return data;
    }

    private static String utcNow() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** The system notification shown under this tag. */
    private Notification notification(String tag) {
        NotificationManager manager = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification shown : manager.getActiveNotifications()) {
            if (tag.equals(shown.getTag())) {
                return shown.getNotification();
            }
        }
        throw new AssertionError("no notification " + tag);
    }

    /** The driver taps a notification. */
    private void tap(Notification notification) {
        try {
            notification.contentIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        device.settle();
    }

    private String lastOutsideIntent() {
        List<String> sent = device.outsideIntents();
        assertTrue("nothing sent to another app", !sent.isEmpty());
        return sent.get(sent.size() - 1);
    }

    /** The push topics the device is subscribed to, as the messaging stand-in last logged them. */
    private static String topics() {
        String topics = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseMessaging")) {
            topics = item.msg.substring(item.msg.indexOf("topics: ") + "topics: ".length());
        }
        return topics;
    }

    /** The count or other sub-title a drawer item shows. */
    private String drawerSubtitle(String title) {
        ListView list = (ListView) device.find("dashboard_drawer_list");
        for (int i = 0; i < list.getCount(); i++) {
            DashboardItem item = (DashboardItem) list.getItemAtPosition(i);
            if (title.equals(item.itemTitle)) {
                return item.itemSubTitle;
            }
        }
        throw new AssertionError("no drawer item " + title);
    }

    /** Taps the drawer's item with this title, as a finger on its row. */
    private void drawer(String title) {
        ListView list = (ListView) device.find("dashboard_drawer_list");
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(((DashboardItem) list.getItemAtPosition(i)).itemTitle)) {
                list.setSelection(i);
                device.settle();
                list.getChildAt(i - list.getFirstVisiblePosition()).performClick();
                device.settle();
                return;
            }
        }
        throw new AssertionError("no drawer item " + title);
    }
}
