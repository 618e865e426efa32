/*
 * End-to-end tests of the app's background work and drawer screens. Each test starts from the base
 * class's fresh backend and device, signs in, then drives the device with fixes, pushes, taps and
 * passing time, and checks the screen, the backend's received uploads or the Firebase database.
 * Uploads reach the backend only after syncAlarm lets the upload queue run, so tests act first,
 * then pass the minute, then read backend.received. Seed data the app must download is changed
 * before signIn. The private helpers at the end find views, notifications, drawer items and
 * backend records, and throw AssertionError when the item is absent.
 */
package com.belritra.mobile1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.service.notification.StatusBarNotification;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belritra.mobile1.activities.AppVersionsActivity;
import com.belritra.mobile1.activities.AuthenticatorActivity;
import com.belritra.mobile1.activities.ChatActivity;
import com.belritra.mobile1.activities.ChatRoomActivity;
import com.belritra.mobile1.activities.CompletedShipmentsActivity;
import com.belritra.mobile1.activities.ContractorMetricsActivity;
import com.belritra.mobile1.activities.ETrackApp;
import com.belritra.mobile1.activities.FeedbackActivity;
import com.belritra.mobile1.activities.HelpActivity;
import com.belritra.mobile1.activities.ImagePickerActivity;
import com.belritra.mobile1.activities.NotificationCenterActivity;
import com.belritra.mobile1.activities.ProfileActivity;
import com.belritra.mobile1.activities.RoutesActivity;
import com.belritra.mobile1.activities.StopsActivity;
import com.belritra.mobile1.activities.SystemInformationActivity;
import com.belritra.mobile1.activities.UnclosedShipmentsActivity;
import com.belritra.mobile1.framework.PersistentNotificationQueue;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.framework.chat.RoomData;
import com.belritra.mobile1.model.DashboardItem;
import com.belritra.mobile1.model.data.PushNotification;
import com.belritra.mobile1.services.GeoLocationService;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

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
import java.util.TreeSet;
import java.util.zip.ZipFile;

/**
 * Background jobs (location tracking, geofencing, push messages, chat) and the drawer's other screens (metrics,
 * profile, feedback, system information and logs, completed shipments, what's new, help).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundJobsTest extends AppTest {

    /** A new process has accepted no location fix yet. */
    @Before
    public void noFixYet() throws Exception {
        // GeoLocationService is not among the base class's singletons, and this static field holds
        // a Location rather than an instance of its own class, so freshSingletons would not clear
        // it. Without this reset, a fix accepted in one test would be the starting location of the
        // next.
        Field currentLocation = GeoLocationService.class.getDeclaredField("mCurrentLocation");
        currentLocation.setAccessible(true);
        currentLocation.set(null, null);
    }

    @Test
    public void locationFixesAreUploadedOncePerRefreshInterval() {
        signIn();
        // Two fixes in quick succession: the second comes well inside the refresh interval after
        // the first.
        device.location(40.0010, -83.0020);
        device.location(40.0020, -83.0040);
        syncAlarm();
        List<JSONObject> uploaded = received("contractor/C1001/location");
        // One upload only. The second fix, inside the interval, is not sent, so the coordinates
        // are the first fix's.
        assertEquals(1, uploaded.size());
        // 1e-9 is the tolerance for doubles read back from JSON.
        assertEquals(40.0010, coordinate(uploaded.get(0), "Latitude"), 1e-9);
        assertEquals(-83.0020, coordinate(uploaded.get(0), "Longitude"), 1e-9);

        // The refresh interval (2 minutes in the seed) later the next fix is taken.
        device.passTime(Duration.ofMinutes(2));
        // After a full interval of device time, this fix qualifies for upload.
        device.location(40.0100, -83.0200);
        syncAlarm();
        uploaded = received("contractor/C1001/location");
        // received returns every upload to the path since the test began, so the list grows to two
        // and the new fix sits at index 1.
        assertEquals(2, uploaded.size());
        assertEquals(40.0100, coordinate(uploaded.get(1), "Latitude"), 1e-9);
    }

    @Test
    public void enteringAStopsCircleRecordsTheTransitionAndOffersArrival() {
        // Geofencing is on for stop 6001 in the seed; the dispatcher turns it on for 6011 of the other route too.
        geofenceOn(6011);
        // Signs in after geofenceOn because stop settings are downloaded at log-in.
        signIn();

        // From the crossdock to the first stop.
        device.location(39.9070, -82.9745);
        // Coming from the crossdock fix outside every circle, this fix inside stop 6001's circle
        // is an entry and raises the arrival prompt.
        device.location(40.0512, -83.0208);
        assertPrompt("Arriving at Stop 1", "118 Oak Hollow Drive");
        // Declining closes the dialog, so the next prompt can be checked on its own.
        device.button("negative");
        // This fix leaves 6001 and enters 6011's circle. 6011 is the first stop of the other
        // route, hence "Stop 1" again.
        device.location(40.1085, -83.1530);
        assertPrompt("Arriving at Stop 1", "45 Meadow View");
        device.button("negative");
        // Stop 6012 has no geofence: no prompt there.
        device.location(40.1103, -83.1206);
        // No dialog, because 6012 has no geofence, yet leaving 6011 for here still counts as
        // 6011's exit.
        assertNull(device.openDialog());

        // Transitions wait in the upload queue until the sync alarm runs it.
        syncAlarm();
        List<Long> entered = new ArrayList<>();
        List<Long> exited = new ArrayList<>();
        for (JSONObject batch : received("stops/saveDriverTransition")) {
            // Each batch's Body is an array of transitions, and one stop may appear in several
            // records; entered and exited keep each stop once, in order of first appearance.
            for (Object t : (JSONArray) batch.get("Body")) {
                JSONObject transition = (JSONObject) t;
                long stopPKey = ((Number) transition.get("StopPKey")).longValue();
                // A time of 0 means the record holds no such transition. String.valueOf makes a
                // numeric 0 and a string "0" compare alike.
                if (!"0".equals(String.valueOf(transition.get("GeofenceEnteredAt"))) && !entered.contains(stopPKey)) {
                    entered.add(stopPKey);
                }
                if (!"0".equals(String.valueOf(transition.get("GeofenceExitedAt"))) && !exited.contains(stopPKey)) {
                    exited.add(stopPKey);
                }
            }
        }
        // 6001 was entered before 6011, and 6012 appears in neither list.
        assertEquals(List.of(6001L, 6011L), entered);
        assertEquals(List.of(6001L, 6011L), exited);
    }

    @Test
    public void geofenceNotificationsOfferArrivalAlsoAfterTheAppsScreensAreGone() throws Exception {
        geofenceOn(6011);
        signIn();
        // Starts outside every circle, so the next fix is an entry.
        device.location(39.9070, -82.9745);
        // In the background, entering a stop's circle shows a notification; tapping it offers arrival.
        ETrackApp.getApp().inBackground = true;
        device.location(40.0512, -83.0208);
        // In the background an entry shows no dialog; a notification under the geofence tag
        // appears instead.
        assertNull(device.openDialog());
        Notification shown = notification("XPOGeofenceNotifications");
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("118 Oak Hollow Drive"));
        // Running the notification's content intent brings up the same arrival prompt as in the
        // foreground.
        tap(shown);
        assertPrompt("Arriving at Stop 1", "118 Oak Hollow Drive");
        device.button("negative");

        // Then the system takes the app's memory (its screens and queued prompts); the notification stays, and its
        // tap starts the routes screen anew, which offers arrival.
        ETrackApp.getApp().inBackground = true;
        // Entering 6011's circle in the background shows another notification, which is fetched
        // before memory is taken.
        device.location(40.1085, -83.1530);
        shown = notification("XPOGeofenceNotifications");
        // memoryTaken leaves no current activity and a fresh prompt queue, so the tap can rely on
        // nothing held in memory.
        memoryTaken();
        tap(shown);
        // With no screen left, the tap starts the routes screen, and the prompt for 6011 is shown
        // on it.
        assertScreen(RoutesActivity.class);
        assertPrompt("Arriving at Stop 1", "45 Meadow View");
    }

    @Test
    public void pushMessagesBecomeNotificationsWhoseTapOpensTheNotificationCentre() {
        signIn();
        // The driver has switched to another app.
        ETrackApp.getApp().inBackground = true;
        // A DataChange message names its route and carries its send time in UTC.
        device.push(message("type", "DataChange", "alert", "Stop 6002 moved to 3 PM", "route", "5001", "time", utcNow()));
        Notification shown = notification("XPOPushNotifications");
        // With one message, the title is the app name and the text is the alert.
        assertEquals("eTrack", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stop 6002 moved to 3 PM", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A Broadcast carries only an alert.
        device.push(message("type", "Broadcast", "alert", "Depot closes at 6 PM"));
        // A message of no known type is not kept.
        device.push(message("alert", "Unknown kind of message"));
        // Read again under the same tag, the notification now sums up. The count of 2 shows that
        // the typeless message was dropped, not counted.
        shown = notification("XPOPushNotifications");
        assertEquals("2 new notifications", shown.extras.getString(Notification.EXTRA_TITLE));

        // The tap opens the notification centre.
        tap(shown);
        assertScreen(NotificationCenterActivity.class);
        String screen = device.screen();
        assertTrue(screen, screen.contains("Stop 6002 moved to 3 PM") && screen.contains("Depot closes at 6 PM"));
        // The dropped message is not listed either.
        assertTrue(screen, !screen.contains("Unknown kind of message"));
    }

    @Test
    public void notificationCentreListsReadsResyncsAndIsClearedAtLogout() throws InterruptedException {
        signIn();
        // The message's time is in whole seconds: it is sent in a later second than the log-in's sync.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
        device.push(message("type", "DataChange", "alert", "Stop 6002 moved to 3 PM", "route", "5001", "time", utcNow()));
        device.push(message("type", "Broadcast", "alert", "Depot closes at 6 PM"));
        // The drawer item's subtitle counts the two unread messages.
        assertEquals("2", drawerSubtitle("My Notifications"));

        drawer("My Notifications");
        assertScreen(NotificationCenterActivity.class);
        String screen = device.screen();
        // The DataChange message shows "Not Synced"; the Broadcast shows as a plain "Message".
        assertTrue(screen, screen.contains("Stop 6002 moved to 3 PM") && screen.contains("Not Synced"));
        assertTrue(screen, screen.contains("Depot closes at 6 PM") && screen.contains("Message"));
        // The dispatcher's change: the route is now longer.
        route(5001).put("Miles", 52.4);
        // The route sync comes after the message's time, so it marks the message "Synced" and
        // brings down the new mileage.
        device.menu("syncRoutes");
        screen = device.screen();
        assertTrue(screen, screen.contains("Synced") && !screen.contains("Not Synced"));
        device.back();
        assertScreen(RoutesActivity.class);
        assertTrue(device.screen().contains("52.4 miles"));
        // Viewing the centre clears the count, and the subtitle becomes empty rather than "0".
        assertEquals("", drawerSubtitle("My Notifications"));

        drawer("Log Out");
        device.button("positive");
        assertScreen(AuthenticatorActivity.class);
        // Logging out deletes every stored push notification.
        assertEquals(0, PushNotification.getAll().size());
    }

    @Test
    public void remoteCommandsEmailTheLogsAndExportTheDatabase() {
        signIn();
        // In the foreground a Command runs at once: CMD-EMAILLOG zips the logs and offers a share
        // chooser.
        device.push(message("type", "Command", "alert", "CMD-EMAILLOG"));
        String sent = lastOutsideIntent();
        assertTrue(sent, sent.contains("android.intent.action.CHOOSER") && sent.contains("Send logs using"));
        assertTrue(new File(Utility.Storage.getZippedLogFilePath()).exists());

        // CMD-EMAILDB leaves a non-empty eTrack.db in app storage before offering it.
        device.push(message("type", "Command", "alert", "CMD-EMAILDB"));
        sent = lastOutsideIntent();
        assertTrue(sent, sent.contains("android.intent.action.CHOOSER") && sent.contains("Send Database"));
        assertTrue(Utility.Storage.getFile("eTrack.db").length() > 0);

        // A command the app does not know does nothing.
        int before = device.outsideIntents().size();
        // before is taken after the two commands, so an unchanged count shows RESTART started
        // nothing.
        device.push(message("type", "Command", "alert", "RESTART"));
        assertEquals(before, device.outsideIntents().size());

        // In the background the command waits for the driver to tap its notification.
        ETrackApp.getApp().inBackground = true;
        // In the background the same command sends nothing yet.
        device.push(message("type", "Command", "alert", "CMD-EMAILLOG"));
        assertEquals(before, device.outsideIntents().size());
        Notification shown = notification("XPOPushNotifications");
        assertEquals("Tap to send info to server", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        tap(shown);
        sent = lastOutsideIntent();
        // The tap sends exactly one intent, the log chooser.
        assertEquals(before + 1, device.outsideIntents().size());
        assertTrue(sent, sent.contains("Send logs using"));
    }

    @Test
    public void pushTopicsAreRegisteredForTheDriverAndDroppedAtLogout() {
        signIn();
        // The topics are the platform, the driver id and BuildConfig's plain version name, without
        // the display prefix.
        assertEquals("[android, C1001, 4.4.00]", topics());
        syncAlarm();
        // The sync alarm sends one subscription request carrying the device's messaging token and
        // the driver id.
        List<JSONObject> registrations = received("contractor/C1001/subscribeNotification");
        assertEquals(1, registrations.size());
        JSONObject registration = (JSONObject) registrations.get(0).get("Body");
        assertEquals(FirebaseInstanceId.getInstance().getToken(), registration.get("RegistrationId"));
        assertEquals("C1001", registration.get("DriverId"));

        drawer("Log Out");
        device.button("positive");
        // Logging out drops every topic.
        assertEquals("[]", topics());
    }

    @Test
    public void chatSendsAndReceivesMessagesInTheRoutesRooms() {
        signIn();
        // The driver's session is signed in to chat.
        String session = Settings.getInstance().getAuthToken();
        // Chat sign-in writes the driver id under users/, keyed by the session's auth token.
        assertEquals("C1001", firebase("users/" + session));

        drawer("Chat");
        assertScreen(ChatRoomActivity.class);
        String screen = device.screen();
        assertTrue(screen, screen.contains("RT-A-COLUMBUS") && screen.contains("RT-B-DUBLIN"));
        // openRoom picks the room by its roomId, not by its list position.
        openRoom("RT-B-DUBLIN");
        assertScreen(ChatActivity.class);
        assertEquals("RT-B-DUBLIN", device.top().getTitle().toString().trim());
        // With no dispatcher in the room, the chat shows the offline notice.
        assertTrue(device.screen().contains("No dispatcher is online right now"));

        // A dispatcher comes into the room, the driver writes and the dispatcher answers.
        dispatcher("rooms/RT-B-DUBLIN/users/web/disp7", "name", "Dispatch Dublin", "online", true, "active", true);
        // Writing an online, active dispatcher under the room's users turns the subtitle to Online
        // and removes the notice.
        assertEquals("Online", device.top().getActionBar().getSubtitle().toString().trim());
        assertTrue(!device.screen().contains("No dispatcher is online right now"));
        device.type("message_to_send", "Running 10 minutes late");
        device.tap("Send", null);
        // A message of spaces only is not sent, so the room still holds one message.
        device.type("message_to_send", "   ");
        device.tap("Send", null);
        List<Map<String, Object>> messages = chatMessages("RT-B-DUBLIN");
        assertEquals(1, messages.size());
        // The sender is stored as the driver id in lower case.
        assertEquals("c1001", messages.get(0).get("user"));
        assertEquals("Running 10 minutes late", messages.get(0).get("messageText"));

        // Written straight into the database, as the web chat would write it. The app shows the
        // message with the sender's name taken from the room's users.
        String answer = dispatcherMessage("RT-B-DUBLIN", "disp7", "Thanks, the customer knows");
        screen = device.screen();
        assertTrue(screen, screen.contains("Running 10 minutes late") && screen.contains("Thanks, the customer knows")
                && screen.contains("Dispatch Dublin"));
        // The app marks the answer as received under its received node, keyed by the driver id in
        // lower case.
        assertTrue(firebase("rooms/RT-B-DUBLIN/messages/" + answer + "/received/c1001") != null);

        // Logging out signs the session out of chat.
        device.back();
        // Two backs lead from the chat to the room list and then to the routes screen.
        device.back();
        drawer("Log Out");
        device.button("positive");
        // Logout removes the session's users entry, so the read gives null.
        assertNull(firebase("users/" + session));
    }

    @Test
    public void unreadChatMessagesShowOnTheChatBadgesUntilRead() {
        signIn();
        // Two unread dispatcher messages go to the first route's room.
        dispatcherMessage("RT-A-COLUMBUS", "disp3", "Stop 6002 wants a call first");
        dispatcherMessage("RT-A-COLUMBUS", "disp3", "Gate code is 4411");
        assertEquals("2", drawerSubtitle("Chat"));

        device.tap("routeListView", 0);
        assertScreen(StopsActivity.class);
        // That route's stops screen shows the same count on its chat badge.
        assertTrue(device.screen(), device.screen().contains("#chat_unread_count 2"));
        device.menu("chatNotification");
        assertScreen(ChatRoomActivity.class);
        openRoom("RT-A-COLUMBUS");
        assertTrue(device.screen().contains("Gate code is 4411"));
        device.back();
        device.back();
        assertScreen(StopsActivity.class);
        // Opening the room marks its messages read, so the badge is gone on return.
        assertTrue(device.screen(), !device.screen().contains("#chat_unread_count 2"));
        device.back();
        // The drawer subtitle is empty too, not "0".
        assertEquals("", drawerSubtitle("Chat"));
    }

    @Test
    public void metricsShowPieAndStarChartsForTheChosenPeriod() {
        signIn();
        drawer("My Metrics");
        assertScreen(ContractorMetricsActivity.class);
        String screen = device.screen();
        assertTrue(screen, screen.contains("#metric_cc_name Dana Whitfield") && screen.contains("#metric_cc_id C1001"));
        // The default period (30 days): a count as text, the on-time rate as a pie.
        assertEquals("1", text(metricPage("Claims"), "metric_string_data"));
        assertEquals("Damage claims filed for last 30 days", text(metricPage("Claims"), "metric_description"));
        device.passTime(Duration.ofSeconds(2));
        View pie = metricPage("OnTime").findViewById(R.id.metric_chart);
        // share counts only pixels of exactly one of the two colours. For the default period, the
        // first colour must cover 0.951 of them, within 0.02.
        assertEquals(0.951, share(pie, Color.rgb(62, 129, 245), Color.rgb(208, 207, 203)), 0.02);
        // The customer rating as stars.
        ((ViewPager) device.find("view_pager")).setCurrentItem(2);
        device.passTime(Duration.ofSeconds(1));
        // The pager was moved to index 2 first, because metricPage only finds pages the pager
        // holds as children.
        View stars = metricPage("VOC Score");
        assertEquals("4.5 of 5", text(stars, "legend_text"));
        // The filled rating bar's width over the five stars' span: 4.5 of 5 gives 0.9.
        assertEquals(0.9, (double) stars.findViewById(R.id.rating_bar).getWidth() / starsWidth(stars), 0.02);

        device.menu("changePeriod");
        assertTrue(device.screen(), device.screen().contains("Last 7 days") && device.screen().contains("Last 90 days"));
        // Item 0 is the 7-day period, as the description checked below confirms.
        device.item(0);
        assertEquals("0", text(metricPage("Claims"), "metric_string_data"));
        assertEquals("Damage claims filed for last 7 days", text(metricPage("Claims"), "metric_description"));
        ((ViewPager) device.find("view_pager")).setCurrentItem(2);
        // Settling lets the rating page for the new period be built before it is read.
        device.settle();
        assertEquals("4.2 of 5", text(metricPage("VOC Score"), "legend_text"));

        // The secondary contractor has no value for 7 days.
        device.tap("metric_cc_name", null);
        device.item(1);
        screen = device.screen();
        assertTrue(screen, screen.contains("#metric_cc_name Luis Ortega") && screen.contains("#metric_cc_id C1002"));
        // A period with no value shows "No Data".
        assertEquals("No Data", text(metricPage("OnTime"), "metric_string_data"));
    }

    @Test
    public void profileShowsTheContractorsDetails() {
        // The backend holds no phone number for this contractor.
        contractor().put("PhoneNumber", "");
        // The phone is emptied before sign-in because the profile is downloaded then.
        signIn();
        assertEquals("Dana Whitfield", ((TextView) device.find("dashboard_drawer_driver_name_view")).getText().toString());
        drawer("My Profile");
        assertScreen(ProfileActivity.class);
        String screen = device.screen();
        // An empty phone number shows as N/A, and the address parts are joined by commas with no
        // spaces.
        assertTrue(screen, screen.contains("#contractorName Dana Whitfield")
                && screen.contains("#contractorBusinessName Whitfield Home Delivery LLC")
                && screen.contains("#contractorEmail driver1@carrier.example")
                && screen.contains("#contractorAddress 400 Depot Road,Unit 3,Columbus,OH,43215")
                && screen.contains("#contractorNumber N/A"));
    }

    @Test
    public void feedbackWithImagesReachesTheIssueTracker() {
        signIn();
        drawer("Send Feedback");
        assertScreen(FeedbackActivity.class);
        device.type("feedback_text", "The scan screen freezes after the third item.");
        device.menu("send_feedback");
        // Sending is refused until a feedback type is chosen.
        assertEquals("Please select a feedback type.", ShadowToast.getTextOfLatestToast());
        device.tap("eTrack app", null);
        device.type("feedback_phone", "555-01");
        device.menu("send_feedback");
        // A phone number that is too short is refused, and the screen stays open.
        assertEquals("Please enter a valid phone number.", ShadowToast.getTextOfLatestToast());
        assertScreen(FeedbackActivity.class);

        device.type("feedback_phone", "(614) 555-0142");
        device.menu("attach_images");
        assertScreen(ImagePickerActivity.class);
        // Each Camera tap adds one picture, so two taps give two grid items.
        device.tap("Camera", null);
        device.tap("Camera", null);
        assertEquals(2, ((GridView) device.find("image_picker_grid")).getCount());
        device.tap("Done", null);
        assertScreen(FeedbackActivity.class);
        device.menu("send_feedback");
        // Sending shows a thanks dialog, and confirming it returns to the routes screen.
        assertPrompt("Feedback sent", "Thank you for helping us improve eTrack.");
        device.button("positive");
        assertScreen(RoutesActivity.class);

        // The tracker takes the issue but refuses its attachments once: they are sent again on the next sync.
        backend.data.put("IssueTracker", new JSONObject((JSONObject) backend.data.get("IssueTracker")) {
            // Counts reads of AuthToken: read 1 returns the real token, read 2 returns "expired",
            // read 3 and later the real one again. The copy keeps the tracker's other seed values.
            private int checks;

            @Override
            public Object get(Object key) {
                return "AuthToken".equals(key) && ++checks == 2 ? "expired" : super.get(key);
            }
        });
        // First sync: the issue is created, but its attachments meet the expired token and are
        // refused.
        syncAlarm();
        assertEquals(1, backend.issues.size());
        JSONObject issue = backend.issues.values().iterator().next();
        assertEquals(0, ((JSONArray) issue.get("attachments")).size());
        // Second sync: the attachments are sent again and accepted.
        syncAlarm();
        JSONObject fields = (JSONObject) issue.get("fields");
        assertEquals("The scan screen freezes after the third item.", fields.get("description"));
        assertEquals("ETF", ((JSONObject) fields.get("project")).get("key"));
        // The contractor-details field carries the phone number typed on the form.
        String contractorDetails = String.valueOf(fields.get("customfield_12032"));
        assertTrue(contractorDetails, contractorDetails.contains("(614) 555-0142"));
        List<String> attached = new ArrayList<>();
        for (Object a : (JSONArray) issue.get("attachments")) {
            attached.add(String.valueOf(((JSONObject) a).get("filename")));
        }
        // Three files: the two pictures and one zip.
        assertEquals(attached.toString(), 3, attached.size());
        assertEquals(2, attached.stream().filter(name -> name.endsWith(".jpg")).count());
        assertEquals(1, attached.stream().filter(name -> name.endsWith(".zip")).count());
    }

    @Test
    public void completedShipmentsListTheDriversClosedStops() {
        signIn();
        // No stop is closed yet, so the count is "0" and the list is empty.
        assertEquals("0", drawerSubtitle("Completed Shipments"));
        drawer("Completed Shipments");
        assertScreen(CompletedShipmentsActivity.class);
        assertTrue(device.screen().contains("No completed shipments."));
        device.back();

        // The first stop of the Columbus route is attempted: the customer refused the delivery.
        device.tap("routeListView", 0);
        device.tap("stop_list", 0);
        // Arrives at the stop, then adds an exception by picking entries 0 and 2 of the type list;
        // "pos" confirms it.
        device.menu("shipment_menu_arrive");
        device.back();
        device.menu("shipment_menu_exceptions");
        device.menu("add_menu");
        device.tap("exception_type_list", 0);
        device.tap("exception_type_list", 2);
        device.button("pos");
        // The sync uploads the attempt.
        syncAlarm();
        device.back();
        assertEquals("1", drawerSubtitle("Completed Shipments"));
        drawer("Completed Shipments");
        String screen = device.screen();
        // The stop is listed under its route, with the Uploaded status that sync set.
        assertTrue(screen, screen.contains("Shipments for RT-A-COLUMBUS") && screen.contains("#shipmentNumber SHP-7001")
                && screen.contains("#contactName Maria Benton") && screen.contains("#syncStatus Uploaded"));
    }

    @Test
    public void unclosedShipmentsListTheOpenRoutesJobs() {
        signIn();
        drawer("Unclosed Shipments");
        assertScreen(UnclosedShipmentsActivity.class);
        String screen = device.screen();
        // In device.screen's text, each route header is followed by its open shipment, indented
        // one level.
        assertTrue(screen, screen.contains("#header Route RT-A-COLUMBUS\n    #itemToBeScan SHP-7001")
                && screen.contains("#header Route RT-B-DUBLIN\n    #itemToBeScan SHP-7011"));
    }

    @Test
    public void routesHelpPagesAreSwiped() {
        signIn();
        device.menu("routesHelp");
        assertScreen(HelpActivity.class);
        ViewFlipper pages = (ViewFlipper) device.find("flipper");
        // The help has two pages.
        assertEquals(2, pages.getChildCount());
        device.swipe("flipper", true);
        // Swiping forward (true) shows page 1.
        assertEquals(1, pages.getDisplayedChild());
        // The last page stays.
        device.swipe("flipper", true);
        assertEquals(1, pages.getDisplayedChild());
        device.swipe("flipper", false);
        // Swiping back returns to page 0.
        assertEquals(0, pages.getDisplayedChild());
    }

    @Test
    public void systemInformationShowsTheDeviceAndSendsTheLogsByEmail() throws Exception {
        signIn();
        drawer("Send eTrack Logs");
        assertScreen(SystemInformationActivity.class);
        String screen = device.screen();
        // The list shows the version name and the version code.
        assertTrue(screen, screen.contains("#text1 App Version\n    #text2 4.4.00")
                && screen.contains("#text1 App Version Code\n    #text2 40"));
        device.type("system_log_comment", "Scanner froze at stop 6002");
        device.tap("Send Logs", null);

        // Only intents that start other apps' activities are kept; the last one is the share
        // chooser.
        List<Intent> sent = device.outsideActivityIntents();
        Intent chooser = sent.get(sent.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND mail.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("mobile-logs@carrier.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The subject ends with the driver id.
        assertEquals("eTrack logs: C1001", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The comment typed on the screen ends the mail text.
        assertTrue(text, text.endsWith("Scanner froze at stop 6002"));
        Uri logs = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attached stream is a zip with at least one entry; try-with-resources closes it.
        try (ZipFile zip = new ZipFile(logs.getPath())) {
            assertTrue(zip.size() > 0);
        }
    }

    @Test
    public void whatsNewListsTheAppVersions() {
        signIn();
        drawer("What's New");
        assertScreen(AppVersionsActivity.class);
        String screen = device.screen();
        // The newer version is listed first, so its entry has the smaller index.
        assertTrue(screen, screen.indexOf("#version_number 4.4 - 4.4.00") < screen.indexOf("#version_number 4.3 - 4.3.00")
                && screen.contains("#app_description Checklists for services and line items; en-route pre-calls.")
                && screen.contains("#app_description Pallet scanning at pickup stops."));
    }

    @Test
    public void helpOpensTheSupportPage() {
        signIn();
        drawer("Help");
        List<Intent> sent = device.outsideActivityIntents();
        Intent page = sent.get(sent.size() - 1);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // Help starts a view intent for the support page in another app.
        assertEquals("https://support.carrier.example/help/", page.getDataString());
    }

    @Test
    public void withoutChatInTheLookupDataThereIsNoChat() {
        // Chat is removed from the downloaded settings before sign-in.
        settings().remove("Chat");
        signIn();
        List<String> titles = new ArrayList<>();
        ListView list = (ListView) device.find("dashboard_drawer_list");
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(((DashboardItem) list.getItemAtPosition(i)).itemTitle);
        }
        // The drawer has its other items but no Chat.
        assertTrue(titles.toString(), titles.contains("My Metrics") && !titles.contains("Chat"));
        // Nothing is written under users, so chat never signed in.
        assertNull(firebase("users"));
    }

    // ---- helpers

    /** Logs in as the seed's driver and saves the driver's signature: the routes screen. */
    private void signIn() {
        logIn();
        // The routes screen comes only after a signature is drawn and saved.
        device.draw("signatureView");
        device.tap("Save", null);
        assertScreen(RoutesActivity.class);
    }

    /** The minute passes after which the sync alarm runs the upload queue. */
    private void syncAlarm() {
        // 61 seconds is one past the minute, so the alarm due at the minute has fired within the
        // time passed.
        device.passTime(Duration.ofSeconds(61));
    }

    /** What the backend received at a path (Path, Body), oldest first. */
    private List<JSONObject> received(String path) {
        List<JSONObject> found = new ArrayList<>();
        // backend.received holds every upload since this test's backend started, in arrival order.
        for (Object upload : backend.received) {
            if (path.equals(((JSONObject) upload).get("Path"))) {
                found.add((JSONObject) upload);
            }
        }
        return found;
    }

    private static double coordinate(JSONObject locationUpload, String name) {
        // Location uploads carry their coordinates under Body.GeoCoordinate.
        JSONObject coordinates = (JSONObject) ((JSONObject) locationUpload.get("Body")).get("GeoCoordinate");
        return ((Number) coordinates.get(name)).doubleValue();
    }

    private JSONObject stop(long stopPKey) {
        // Only the first contractor's routes are searched; an unknown key fails the test.
        for (Object r : (JSONArray) contractor().get("Routes")) {
            for (Object s : (JSONArray) ((JSONObject) r).get("Stops")) {
                if (((Number) ((JSONObject) s).get("PKey")).longValue() == stopPKey) {
                    return (JSONObject) s;
                }
            }
        }
        throw new AssertionError("no stop " + stopPKey);
    }

    /** The dispatcher turns geofencing on for a stop (a circle of 200 m). */
    private void geofenceOn(long stopPKey) {
        JSONObject settings = (JSONObject) stop(stopPKey).get("Settings");
        // Changes the backend's seed, so it takes effect only at a later sign-in. 200L is a Long,
        // the type json-simple parses whole numbers into.
        settings.put("EnableGeofence", true);
        settings.put("GeofenceRadius", 200L);
    }

    /** The system takes the app's memory: no screen of it is current and no prompt is queued any more. */
    private static void memoryTaken() throws ReflectiveOperationException {
        // No activity is current, as after the system has destroyed the app's screens.
        ETrackApp.setCurrentActivity(null);
        // Clearing the singleton field loses every queued prompt.
        Field queue = PersistentNotificationQueue.class.getDeclaredField("instance");
        queue.setAccessible(true);
        queue.set(null, null);
        // Because the field is null, getInstance makes a new queue, which is then initialized as
        // in a new process.
        PersistentNotificationQueue.getInstance().initialize();
    }

    /** The open dialog has this title and shows the text. */
    private void assertPrompt(String title, String text) {
        String screen = device.screen();
        // Fails unless a dialog is open, its title line matches, and the text appears anywhere on
        // the screen.
        assertTrue(screen, device.openDialog() != null && screen.contains("#alertTitle " + title) && screen.contains(text));
    }

    /** The value kept at a path of the (in-process) Firebase database. */
    private Object firebase(String path) {
        // A one-element array lets the anonymous listener store the value.
        final Object[] value = new Object[1];
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        };
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference().child(path);
        reference.addValueEventListener(listener);
        // Settling lets the listener receive the current value, and removing it keeps later writes
        // away. A missing path, or no event, gives null.
        device.settle();
        reference.removeEventListener(listener);
        return value[0];
    }

    /** What a dispatcher (the web chat) writes at a path. */
    private void dispatcher(String path, Object... keysAndValues) {
        Map<String, Object> value = new HashMap<>();
        // The arguments are key-value pairs; an odd count throws on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            value.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // setValue replaces the whole node with this map, and settling lets the app's listeners
        // react.
        FirebaseDatabase.getInstance().getReference().child(path).setValue(value);
        device.settle();
    }

    /** A dispatcher's message in a room; its key. */
    private String dispatcherMessage(String room, String user, String text) {
        DatabaseReference messages = FirebaseDatabase.getInstance().getReference().child("rooms/" + room + "/messages");
        // push makes a new unique child key without writing anything; the message is then written
        // at that key.
        DatabaseReference message = messages.push();
        // ISO-8601 time in UTC with milliseconds.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        dispatcher("rooms/" + room + "/messages/" + message.getKey(), "user", user, "messageText", text,
                "timeStamp", iso.format(new Date()));
        return message.getKey();
    }

    /** A room's messages other than the system ones (joined, left), oldest first. */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> chatMessages(String room) {
        List<Map<String, Object>> messages = new ArrayList<>();
        Map<String, Object> all = (Map<String, Object>) firebase("rooms/" + room + "/messages");
        // Firebase push keys sort in creation order, so sorted keys give the messages oldest
        // first.
        for (String key : new TreeSet<>(all.keySet())) {
            Map<String, Object> message = (Map<String, Object>) all.get(key);
            // System messages such as joins carry a system key.
            if (!message.containsKey("system")) {
                messages.add(message);
            }
        }
        return messages;
    }

    /** Taps a room of the chat room list. */
    private void openRoom(String room) {
        ListView rooms = (ListView) device.find("routeListView");
        for (int i = 0; i < rooms.getCount(); i++) {
            // The room is matched by roomId, and the position found is tapped.
            if (room.equals(((RoomData) rooms.getItemAtPosition(i)).roomId)) {
                device.tap("routeListView", i);
                return;
            }
        }
        throw new AssertionError("no room " + room);
    }

    private JSONObject contractor() {
        // The seed's first contractor, the one whose driver signs in.
        return (JSONObject) ((JSONArray) backend.data.get("Contractors")).get(0);
    }

    private JSONObject route(long routePKey) {
        for (Object r : (JSONArray) contractor().get("Routes")) {
            if (((Number) ((JSONObject) r).get("PKey")).longValue() == routePKey) {
                return (JSONObject) r;
            }
        }
        throw new AssertionError("no route " + routePKey);
    }

    private static Map<String, String> message(String... keysAndValues) {
        // Key-value pairs, as the data of a push message.
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return data;
    }

    private static String utcNow() {
        // Whole seconds in UTC; this is why one test waits for a new second before pushing.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** The system notification shown under this tag. */
    private Notification notification(String tag) {
        NotificationManager manager = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the first active notification with this tag.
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
            // Sends the pending intent as the system does on a tap; a cancelled intent fails the
            // test.
            notification.contentIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        // Settling lets the screen or prompt the intent starts come up.
        device.settle();
    }

    private String lastOutsideIntent() {
        List<String> sent = device.outsideIntents();
        // Fails with a message when no intent was sent.
        assertTrue("nothing sent to another app", !sent.isEmpty());
        return sent.get(sent.size() - 1);
    }

    /** The push topics the device is subscribed to, as the messaging stand-in last logged them. */
    private static String topics() {
        String topics = null;
        // Keeps the text after "topics: " in the last log line with this tag, or null if nothing
        // was logged.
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
            // Returns the subtitle of the first item with this title.
            if (title.equals(item.itemTitle)) {
                return item.itemSubTitle;
            }
        }
        throw new AssertionError("no drawer item " + title);
    }

    /** The pager's page of the metric with this name. */
    private View metricPage(String name) {
        ViewGroup pager = (ViewGroup) device.find("view_pager");
        // Only pages the pager holds as children are searched, and a ViewPager holds only pages
        // near its current one.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (name.equals(text(pager.getChildAt(i), "metric_name"))) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page for " + name + " in\n" + device.screen());
    }

    private String text(View parent, String id) {
        // The id is looked up by name at run time.
        int resId = device.app.getResources().getIdentifier(id, "id", device.app.getPackageName());
        return ((TextView) parent.findViewById(resId)).getText().toString();
    }

    /** Of the view's pixels in either colour, the share in the first, as drawn on the screen. */
    private static double share(View view, int color, int otherColor) {
        // Draws the view into a bitmap of its own size, as it appears on screen.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int first = 0;
        int other = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int pixel = bitmap.getPixel(x, y);
                // Only exact colour matches count, so blended edge pixels fall out of both counts.
                // If no pixel matches either colour, 0/0 gives NaN.
                first += pixel == color ? 1 : 0;
                other += pixel == otherColor ? 1 : 0;
            }
        }
        return (double) first / (first + other);
    }

    /** From the left edge of the first star to the right edge of the fifth. */
    private static int starsWidth(View chart) {
        View last = chart.findViewById(R.id.star_chart_5);
        // Runs from the left edge of star 1 to the right edge of star 5, each measured within its
        // parent.
        return last.getRight() - chart.findViewById(R.id.star_chart_1).getLeft();
    }
}
