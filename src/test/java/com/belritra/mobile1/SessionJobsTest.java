/*
 * Robolectric end-to-end tests drive the inherited simulated device against the inherited stub
 * backend through the session flows: startup, login, password reset, the signature, the routes
 * screen and its drawer, logout, session expiry and upgrades. Each test acts through taps, typing,
 * drawing and menu calls. It then checks screen text, toasts and dialogs, the stored Settings, the
 * local database through ActiveAndroid queries, and the request bodies the backend recorded. The
 * private helpers at the end chain login with the signature, find recorded requests, build
 * AppVersions entries, write photo files and match tracker log lines.
 */
package com.belritra.mobile1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TextInputLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.belritra.mobile1.activities.AppVersionsActivity;
import com.belritra.mobile1.activities.AuthenticatorActivity;
import com.belritra.mobile1.activities.CompletedShipmentsActivity;
import com.belritra.mobile1.activities.ContractorMetricsActivity;
import com.belritra.mobile1.activities.ContractorSignatureActivity;
import com.belritra.mobile1.activities.FeedbackActivity;
import com.belritra.mobile1.activities.ForgotPasswordActivity;
import com.belritra.mobile1.activities.ProfileActivity;
import com.belritra.mobile1.activities.RoutesActivity;
import com.belritra.mobile1.activities.StopsActivity;
import com.belritra.mobile1.activities.SystemInformationActivity;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.UpgradeHandler;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.ContractorDetail;
import com.belritra.mobile1.model.data.ExceptionType;
import com.belritra.mobile1.model.data.Route;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.transactions.ImageTransaction;
import com.belritra.mobile1.model.data.transactions.UploadRequest;

import backend.BackendServer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs of the session: start, log in, forgot password, the driver's signature, the routes screen, log out, upgrades. */
@Config(qualifiers = "w411dp-h891dp")
@SuppressWarnings("unchecked")
public class SessionJobsTest extends AppTest {

    @Test
    public void startShowsSplashThenLogin() {
        device.launch();
        assertScreen(AuthenticatorActivity.class);
        // The back stack keeps the startup screen below the login screen, so the splash hands over
        // to login rather than replacing itself.
        assertTrue(device.screen().contains("(back stack: StartupActivity AuthenticatorActivity)"));
    }

    @Test
    public void startWhenLoggedInGoesToTheRoutesWithoutAskingForTheSignatureAgain() {
        logInAndSign();
        // Backing out of the routes screen leaves no activity on top, so the launch below starts
        // from nothing and can rely only on stored state.
        device.back();
        assertNull(device.top());

        device.launch();
        assertScreen(RoutesActivity.class);
        // Only RoutesActivity is in the stack, so neither login nor the signature screen was shown
        // on the way.
        assertTrue(device.screen().contains("(back stack: RoutesActivity)"));
    }

    @Test
    public void logInStoresTheSessionDownloadsAndRegistersForPush() {
        logIn();

        // A fresh login lands on the signature screen because no signature has been saved yet.
        assertScreen(ContractorSignatureActivity.class);
        assertTrue(device.screen().contains("Sign below"));
        Settings settings = Settings.getInstance();
        assertNotNull(settings.getAuthToken());
        assertEquals("C1001", settings.getDriverId());
        assertEquals("driver1", settings.getUserName());
        assertEquals(backend.baseUrl, settings.getBaseURL());
        // the full download: lookup data, routes with their stops, contractor data, settings
        assertEquals(9, new Select().from(ExceptionType.class).count());
        assertEquals(2, Route.getFor("C1001").size());
        assertEquals(4, Stop.getFor(5001L).size());
        assertEquals(5, Stop.getFor(5002L).size());
        assertEquals("Whitfield Home Delivery LLC", ContractorDetail.getFor("C1001").businessName);
        assertEquals(Long.valueOf(120000), settings.getLocationRefreshRate());
        assertEquals("mobile-logs@carrier.example", settings.getLogRecipients()[0]);
        // the chat sign-in asked the backend for its token
        assertNotNull(received("contractor/C1001/authenticateForChat"));

        // push registration is queued and goes with the next sync
        device.passTime(Duration.ofMinutes(1));
        JSONObject push = received("contractor/C1001/subscribeNotification");
        assertNotNull(push);
        assertNotNull(push.get("RegistrationId"));
        assertEquals("C1001", push.get("DriverId"));
        // The upload queue is empty, so the registration left the queue rather than being sent
        // beside it.
        assertEquals(0, UploadRequest.getCount());
    }

    @Test
    public void logInRefusesEmptyFieldsAndShowsTheServersFailure() {
        device.launch();
        // A password of only spaces is refused the same way as the empty user name.
        device.type("password", "   ");
        device.tap("Sign In", null);
        assertEquals("Username is required.", String.valueOf(inputLayoutOf("userName").getError()));
        assertEquals("Password is required.", String.valueOf(inputLayoutOf("password").getError()));

        device.type("userName", "driver1");
        device.type("password", "wrong");
        device.tap("Sign In", null);
        // Once the field is filled its error is cleared, and the server's refusal shows as a
        // toast, not as a field error.
        assertNull(inputLayoutOf("userName").getError());
        assertEquals("Invalid user name or password.", ShadowToast.getTextOfLatestToast());
        assertScreen(AuthenticatorActivity.class);
        assertFalse(Utility.isLoggedIn());
    }

    @Test
    public void forgotPasswordSendsTheRequestAndShowsTheAnswer() {
        device.launch();
        device.tap("Forgot password?", null);
        assertScreen(ForgotPasswordActivity.class);

        // an empty field, and a user name that is not an e-mail address, are refused without a request
        device.tap("continue_button", null);
        // The first tap is on an empty field.
        assertEquals("Please enter a valid email address.", ShadowToast.getTextOfLatestToast());
        device.type("email_text", "driver1");
        device.tap("continue_button", null);
        // A second toast for a plain user name, with no dialog open, shows both inputs were
        // refused before any answer from the backend.
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(device.openDialog());

        device.type("email_text", "nobody@carrier.example");
        device.tap("continue_button", null);
        assertTrue(device.screen().contains("No driver account was found for 'nobody@carrier.example'."));
        // Each answer comes in a dialog, which must be dismissed before the next attempt.
        device.button("positive");

        device.type("email_text", "driver1@carrier.example");
        device.tap("continue_button", null);
        assertTrue(device.screen().contains("Instructions to reset your password were sent to driver1@carrier.example."));
        device.button("positive");
        // The support link is read from the TextView's URL spans, not from its visible text.
        assertEquals("https://support.carrier.example/contact-us/",
                ((TextView) device.find("contact_support")).getUrls()[0].getURL());
    }

    @Test
    public void signatureIsRefusedWhenEmptyThenSavedAndUploaded() {
        logIn();
        // The path is resolved before saving, so the file can be checked both before and after.
        File signature = new File(Utility.Storage.getContractorSignatureImageFilePath());

        // Save with nothing drawn on the pad.
        device.tap("Save", null);
        assertEquals("The signature is not acceptable. Please sign again.", ShadowToast.getTextOfLatestToast());
        assertScreen(ContractorSignatureActivity.class);
        assertFalse(signature.exists());

        device.draw("signatureView");
        device.tap("Save", null);
        assertScreen(RoutesActivity.class);
        assertTrue(signature.exists());

        device.passTime(Duration.ofMinutes(1));
        JSONObject upload = received("contractor/C1001/signature");
        assertNotNull(upload);
        assertTrue(String.valueOf(upload.get("ImageFile")).endsWith(".png"));
        // ImageFile in the upload body is a local file path, and that file must hold data.
        assertTrue(new File(String.valueOf(upload.get("ImageFile"))).length() > 0);
    }

    @Test
    public void routesScreenShowsTheDriversRoutesAndOpensTheirStops() {
        logInAndSign();

        String screen = device.screen();
        // The whole screen dump is the failure message, so a failed check shows what was on
        // screen.
        assertTrue(screen, screen.contains("RT-A-COLUMBUS"));
        assertTrue(screen, screen.contains("Pickups: 0 of 1 completed"));
        assertTrue(screen, screen.contains("Deliveries: 0 of 3 completed"));
        assertTrue(screen, screen.contains("RT-B-DUBLIN"));
        assertTrue(screen, screen.contains("Pickups: 0 of 0 completed"));
        // No route shows as complete, since every count above is still at zero.
        assertFalse(screen, screen.contains("Complete\n"));

        device.tap("RT-B-DUBLIN", null);
        assertScreen(StopsActivity.class);
        screen = device.screen();
        // Each route opens a list of its own shipments only.
        assertTrue(screen, screen.contains("SHP-7011") && screen.contains("Grace Liu") && !screen.contains("SHP-7001"));

        device.back();
        device.tap("RT-A-COLUMBUS", null);
        screen = device.screen();
        assertTrue(screen, screen.contains("SHP-7001") && screen.contains("Maria Benton") && !screen.contains("SHP-7011"));
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        logInAndSign();
        // Each row pairs a drawer label with the activity it must open.
        Object[][] items = {
                {"Completed Shipments", CompletedShipmentsActivity.class}, {"My Metrics", ContractorMetricsActivity.class},
                {"My Profile", ProfileActivity.class}, {"What's New", AppVersionsActivity.class},
                {"Send Feedback", FeedbackActivity.class}, {"Send eTrack Logs", SystemInformationActivity.class}};
        for (Object[] item : items) {
            // The drawer is opened again for each item, since every round goes back to the routes
            // screen.
            device.menu("home");
            device.tap((String) item[0], null);
            // The label is the failure message, naming the item that opened the wrong screen.
            assertEquals((String) item[0], item[1], device.top().getClass());
            device.back();
            assertScreen(RoutesActivity.class);
        }

        device.menu("home");
        device.tap("Help", null);
        List<String> outside = device.outsideIntents();
        // Help leaves the app, so only the last recorded outside intent is checked.
        assertTrue(outside.toString(), outside.get(outside.size() - 1).contains("https://support.carrier.example/"));
    }

    @Test
    public void logOutWithUploadsPendingUploadsThemFirstThenShowsLogin() {
        logInAndSign();
        // No time has passed since signing, so the signature upload is still queued.
        assertTrue(UploadRequest.getCount() > 0);

        device.menu("home");
        device.tap("Log Out", null);
        // With uploads pending, logout warns about them instead of asking the plain question.
        assertTrue(device.screen().contains("Some data has not been uploaded yet."));
        device.button("positive");

        assertScreen(AuthenticatorActivity.class);
        assertTrue(device.screen().contains("(back stack: StartupActivity AuthenticatorActivity)"));
        // The signature reached the backend during logout, before the login screen.
        assertNotNull(received("contractor/C1001/signature"));
        assertFalse(Utility.isLoggedIn());
        // Logout also clears the downloaded routes from the local database.
        assertEquals(0, new Select().from(Route.class).count());
    }

    @Test
    public void logOutWithNothingPendingAsksFirst() {
        logInAndSign();
        device.passTime(Duration.ofMinutes(1));
        // The minute of simulated time has drained the queue, so logout takes the plain
        // confirmation path.
        assertEquals(0, UploadRequest.getCount());

        device.menu("home");
        device.tap("Log Out", null);
        assertTrue(device.screen().contains("Are you sure you want to log out?"));
        // Declining keeps the session and the screen.
        device.button("negative");
        assertScreen(RoutesActivity.class);
        assertTrue(Utility.isLoggedIn());

        device.menu("home");
        device.tap("Log Out", null);
        device.button("positive");
        assertScreen(AuthenticatorActivity.class);
        assertFalse(Utility.isLoggedIn());
    }

    @Test
    public void unauthorizedAnswerEndsTheSessionWithItsMessage() throws Exception {
        logInAndSign();
        // The backend starts again on the same address and no longer knows the session.
        backend.stop();
        // The same port keeps the app's stored base URL valid, while the fresh seed knows no
        // session token.
        backend = BackendServer.start(URI.create(backend.baseUrl).getPort(), "stubs/backend/seed.json");

        // A manual sync is what sends a request the restarted backend refuses.
        device.menu("syncRoutes");
        assertTrue(device.screen().contains("Your session has expired. Please log in again."));
        device.button("positive");

        assertScreen(AuthenticatorActivity.class);
        assertFalse(Utility.isLoggedIn());
    }

    @Test
    public void upgradePromptWhenTheBackendRequiresIt() {
        ((JSONArray) backend.data.get("AppVersions")).add(version("9.0.00", true));
        logIn();
        // No prompt is open on the signature screen; it appears only once the routes screen is
        // shown.
        assertNull(device.openDialog());

        device.draw("signatureView");
        device.tap("Save", null);
        assertScreen(RoutesActivity.class);
        assertTrue(device.screen().contains("This version of the app is no longer supported. Please upgrade to continue."));
        device.back();
        // Back does not close the mandatory prompt.
        assertNotNull(device.openDialog());

        device.button("positive");
        List<String> outside = device.outsideIntents();
        // Accepting opens the store listing outside the app.
        assertTrue(outside.toString(), outside.get(outside.size() - 1).contains("market://details"));
    }

    @Test
    public void optionalUpgradeIsOfferedOnce() {
        ((JSONArray) backend.data.get("AppVersions")).add(version("4.5.00", false));
        logInAndSign();
        assertTrue(device.screen().contains("A new version of the app is available."));
        // Declining the optional upgrade here must stop it coming back.
        device.button("negative");

        device.menu("home");
        device.tap("What's New", null);
        device.back();
        assertScreen(RoutesActivity.class);
        // Returning to the routes screen after What's New does not offer the upgrade again.
        assertNull(device.openDialog());
    }

    @Test
    public void newAppVersionMigratesPendingPhotosAndLogsOut() throws Exception {
        logInAndSign();
        // Photo directories are keyed by shipment number; only the first photo is expected to
        // survive the migration.
        File onRoute = photo(Utility.Storage.getShipmentPhotosDirectory("6001"), "p1.jpg");
        File offRoute = photo(Utility.Storage.getShipmentPhotosDirectory("9999"), "p2.jpg");
        // The stored version code is set below the current one, so handle sees an upgrade and
        // moves the stored code to 40.
        Settings.getInstance().setAppVersionCode(39);

        // What the app does when it starts after an update.
        UpgradeHandler.getInstance().handle();

        assertEquals(40, Settings.getInstance().getAppVersionCode());
        // The kept photo now has an image transaction recorded under its absolute path.
        assertNotNull(ImageTransaction.getByPath(onRoute.getAbsolutePath()));
        assertTrue(onRoute.exists());
        assertFalse(offRoute.exists());
        assertFalse(Utility.isLoggedIn());
        assertEquals(0, new Select().from(Route.class).count());

        device.back();
        // After the forced logout, a fresh launch must end on the login screen.
        device.launch();
        assertScreen(AuthenticatorActivity.class);
    }

    @Test
    public void screenViewsAndEventsReachTheTracker() {
        // Earlier log lines are cleared, so only hits from this test are checked.
        ShadowLog.clear();
        device.launch();
        device.tap("Forgot password?", null);
        // Continue on an empty field is the action that raises the invalid-email event.
        device.tap("continue_button", null);

        List<String> hits = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            hits.add(item.msg);
        }
        // Tracker lines are query strings, and each check needs one line that holds every given
        // parameter.
        assertTrue(hits.toString(), contains(hits, "&cd=AuthenticatorActivity", "&t=screenview"));
        assertTrue(hits.toString(), contains(hits, "&cd=ForgotPasswordActivity", "&t=screenview"));
        assertTrue(hits.toString(), contains(hits, "&t=event", "&ec=Activity", "&ea=InvalidEmailWarning", "&el=ForgotPasswordActivity"));
    }

    // ---- helpers

    private void logInAndSign() {
        logIn();
        device.draw("signatureView");
        device.tap("Save", null);
    }

    /** The body of the last upload the backend received on this path, or null. */
    private JSONObject received(String path) {
        JSONObject found = null;
        // The loop does not stop at a match, so the last body recorded for the path wins; every
        // entry must be a JSONObject holding Path and Body.
        for (Object entry : backend.received) {
            if (path.equals(((JSONObject) entry).get("Path"))) {
                found = (JSONObject) ((JSONObject) entry).get("Body");
            }
        }
        return found;
    }

    private TextInputLayout inputLayoutOf(String field) {
        // The error is read from the TextInputLayout, which the code expects two parents above the
        // field.
        return (TextInputLayout) device.find(field).getParent().getParent();
    }

    @SuppressWarnings("unchecked")
    private static JSONObject version(String number, boolean mandatory) {
        JSONObject version = new JSONObject();
        version.put("VersionNumber", number);
        // VersionName is the first three characters of the number, for example "9.0.00" gives
        // "9.0".
        version.put("VersionName", number.substring(0, 3));
        version.put("ChangeLog", "Fixes.");
        version.put("ReleaseDate", "-1d 10:00");
        version.put("MinOSVersion", "5.0");
        version.put("Mandatory", mandatory);
        return version;
    }

    private static File photo(String directory, String name) throws Exception {
        File file = new File(directory, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A few bytes, so the photo file exists and is not empty.
            out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF});
        }
        // The absolute file is returned because the test looks up image transactions by absolute
        // path.
        return file.getAbsoluteFile();
    }

    private static boolean contains(List<String> hits, String... parts) {
        for (String hit : hits) {
            boolean all = true;
            for (String part : parts) {
                // The and-assignment checks every part with no early exit; one missing part fails
                // the line.
                all &= hit.contains(part);
            }
            if (all) {
                // The first line holding all the parts ends the search; an empty parts list
                // matches any line, and no lines gives false.
                return true;
            }
        }
        return false;
    }
}
