package com.belritra.mobile1;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.belritra.mobile1.framework.RouteStore;
import com.belritra.mobile1.host.Device;
import com.belritra.mobile1.model.DashboardItem;

import backend.BackendServer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.TimeZone;

/**
 * Base of the job tests: the backend replacement on 127.0.0.1 (a free port, fresh seed data), and the app started
 * on its host as the launcher starts it, pointed at that backend. Native graphics, as on the launcher: images
 * are drawn and compressed as on a device (legacy graphics writes a signature PNG uncompressed, a 2 MB upload row
 * that the database cursor cannot read back).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    /**
     * The app's process-wide singletons, made anew for each test as a new process would. The Firebase stand-ins
     * come first: the app's Firebase classes keep the instances they find when made. Settings comes last:
     * the others' constructors may read it, and a Settings made then would keep the ending test's application.
     */
    private static final String[] SINGLETONS = {
            "com.google.firebase.database.FirebaseDatabase", "com.google.firebase.auth.FirebaseAuth",
            "com.google.firebase.iid.FirebaseInstanceId", "com.google.firebase.messaging.FirebaseMessaging",
            "com.belritra.mobile1.framework.AppCache",
            "com.belritra.mobile1.framework.NotificationCenter", "com.belritra.mobile1.framework.PersistentNotificationQueue",
            "com.belritra.mobile1.framework.UpgradeHandler", "com.belritra.mobile1.framework.GeoLocationLocator",
            "com.belritra.mobile1.framework.Firebase.FirebaseConnectionManager",
            "com.belritra.mobile1.framework.Firebase.TransientDataUploader",
            "com.belritra.mobile1.framework.Firebase.FirebaseRouteManager",
            "com.belritra.mobile1.framework.chat.ChatProcessor", "com.belritra.mobile1.syncadapter.RequestManager",
            "com.belritra.mobile1.handlers.PermissionChecker", "com.belritra.mobile1.framework.Settings"};

    protected BackendServer backend;
    protected Device device;

    @Before
    public void startBackendAndDevice() throws Exception {
        // A thread left over from the previous test may have made Settings again, for that test's app.
        freshSingletons("com.belritra.mobile1.framework.Settings");
        // The stops the previous test's app cached (a final singleton: emptied, as a new process has it).
        RouteStore.getInstance().clearRoutes();
        // The device's time zone is one where it is now midday, so that the seed's times of today and its times some
        // minutes from now ("+Nm", the ETAs) fall on one day whenever the tests run.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - LocalTime.now(ZoneOffset.UTC).getHour())));
        backend = BackendServer.start(0, "stubs/backend/seed.json");
        device = new Device();
        device.useServer(backend.baseUrl);
        // No en-route pre-call: the seed's open calling window would put its prompt over the screens a test works on.
        for (Object route : (JSONArray) ((JSONObject) ((JSONArray) backend.data.get("Contractors")).get(0)).get("Routes")) {
            for (Object stop : (JSONArray) ((JSONObject) route).get("Stops")) {
                ((JSONObject) ((JSONObject) stop).get("EstimatedTimeInfo")).put("CanInitiateEnRoutePreCall", false);
            }
        }
    }

    @After
    public void stopBackend() throws Exception {
        // The test's own background work ends here, not in the next test (the database is shared).
        device.settle();
        backend.stop();
        freshSingletons(SINGLETONS);
        // The support library's: it would keep delivering to the receivers of this test's app.
        Field localBroadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        localBroadcasts.setAccessible(true);
        localBroadcasts.set(null, null);
    }

    private static void freshSingletons(String... names) throws ReflectiveOperationException {
        for (String name : names) {
            Class<?> type = Class.forName(name);
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, fresh(type));
                }
            }
        }
    }

    private static Object fresh(Class<?> type) throws ReflectiveOperationException {
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            if (constructor.getParameterCount() == 0) {
                constructor.setAccessible(true);
                return constructor.newInstance();
            }
        }
        return null;
    }

    /** Starts the app and logs in as the seed's driver; returns the screen the app shows next. */
    protected Activity logIn() {
        device.launch();
        device.type("userName", "driver1");
        device.type("password", "Deliver#2024");
        device.tap("Sign In", null);
        return device.top();
    }

    /** Logs in, signs, and opens the route at this position of the routes list (0: RT-A-COLUMBUS, 1: RT-B-DUBLIN). */
    protected void openRoute(int position) {
        logIn();
        device.draw("signatureView");
        device.tap("Save", null);
        device.tap("routeListView", position);
    }

    /** The lookup settings the backend hands out (changed before logIn, they are what the app downloads). */
    protected JSONObject settings() {
        return (JSONObject) ((JSONObject) backend.data.get("Lookup")).get("Settings");
    }

    protected void assertScreen(Class<? extends Activity> expected) {
        assertEquals(expected, device.top().getClass());
    }

    /** Taps the drawer's item with this title, as a finger on its row. */
    protected void drawer(String title) {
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
