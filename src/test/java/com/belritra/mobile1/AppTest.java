package com.belritra.mobile1;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.belritra.mobile1.framework.RouteStore;
import com.belritra.mobile1.host.Device;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Base of the job tests: the backend replacement on 127.0.0.1 (a free port, fresh seed data), and the app started
 * on its host as the launcher starts it, pointed at that backend. Native graphics, as on the launcher: images
 * are drawn and compressed as on a device (legacy graphics writes a signature PNG uncompressed, a 2 MB upload row
 * that the database cursor cannot read back).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    /** The app's process-wide singletons, made anew for each test as a new process would. */
    private static final String[] SINGLETONS = {
            "com.belritra.mobile1.framework.Settings", "com.belritra.mobile1.framework.AppCache",
            "com.belritra.mobile1.framework.NotificationCenter", "com.belritra.mobile1.framework.PersistentNotificationQueue",
            "com.belritra.mobile1.framework.UpgradeHandler", "com.belritra.mobile1.framework.GeoLocationLocator",
            "com.belritra.mobile1.framework.Firebase.FirebaseConnectionManager",
            "com.belritra.mobile1.framework.Firebase.TransientDataUploader",
            "com.belritra.mobile1.framework.Firebase.FirebaseRouteManager",
            "com.belritra.mobile1.framework.chat.ChatProcessor", "com.belritra.mobile1.syncadapter.RequestManager",
            "com.belritra.mobile1.handlers.PermissionChecker", "com.google.firebase.database.FirebaseDatabase",
            "com.google.firebase.auth.FirebaseAuth", "com.google.firebase.iid.FirebaseInstanceId",
            "com.google.firebase.messaging.FirebaseMessaging"};

    protected BackendServer backend;
    protected Device device;

    @Before
    public void startBackendAndDevice() throws Exception {
        // A thread left from the previous test (an activity-transition timer) may have made the
        // Settings again, on that test's app and its stored login.
        reset(Class.forName("com.belritra.mobile1.framework.Settings"));
        // The stops the previous test's app cached (a final singleton: emptied, as a new process has it).
        RouteStore.getInstance().clearRoutes();
        backend = BackendServer.start(0, "stubs/backend/seed.json");
        device = new Device();
        device.useServer(backend.baseUrl);
    }

    @After
    public void stopBackend() throws Exception {
        backend.stop();
        for (String name : SINGLETONS) {
            reset(Class.forName(name));
        }
    }

    private static void reset(Class<?> type) throws ReflectiveOperationException {
        for (Field field : type.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                    && field.getType() == type) {
                field.setAccessible(true);
                field.set(null, fresh(type));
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

    protected void assertScreen(Class<? extends Activity> expected) {
        assertEquals(expected, device.top().getClass());
    }
}
