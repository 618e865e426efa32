package com.belritra.mobile1.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belritra.mobile1.framework.DateUtils;
import com.belritra.mobile1.framework.RestHelper;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.fcm.ETFirebaseMessagingService;
import com.google.android.gms.maps.MapFragment;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.RemoteMessage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The host's part for the app under Robolectric: it plays the device's activity manager (starts each
 * activity the app starts, hands results back, goes back when one finishes), runs the app's background
 * work (AsyncTasks, loopers, due alarms, started services), and gives the device's inputs: taps and
 * typing, a GPS fix, a barcode in front of the camera, the camera app's photo, a push message.
 */
public class Device {

    /** One activity on the back stack, with the caller and request code it was started for. */
    private static class Screen {
        ActivityController<? extends Activity> controller;
        Activity activity;
        Intent intent;
        int requestCode = -1;
        /** Paused (and, unless finishing, stopped) while another activity is on top: its onPause runs once. */
        boolean paused;
        boolean stopped;
    }

    /** The device's media provider, as far as the framework calls it: a file scan answers with the file's URI. */
    private static class MediaProvider extends android.content.ContentProvider {
        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle answer = new android.os.Bundle();
            answer.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return answer;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    private final List<Screen> stack = new ArrayList<>();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<String> outside = new ArrayList<>();
    private final List<Intent> outsideActivities = new ArrayList<>();
    private int toastsSeen;
    private int serviceStartId;
    private ShadowActivity.PermissionsRequest answeredPermissions;
    /** The camera app's next answer is "cancelled" (`camera cancel`). */
    private boolean cancelPhoto;
    private long wallClock = System.currentTimeMillis();
    private Bitmap frame;
    /** How far passTime has moved the device's wall clock (for RTC alarms) ahead of the real one. */
    private long wallClockAhead;
    private final java.util.Set<Thread> earlierThreads = Thread.getAllStackTraces().keySet();

    public Device() {
        // AsyncTasks run on the framework's own executors, as on a device: the serial one, one after another.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Each pool thread ends when its task does, so a task always starts a thread of its own and is seen as busy
        // from the start (a task handed to an idle, waiting thread is in no count until that thread wakes).
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        pool.setKeepAliveTime(1, java.util.concurrent.TimeUnit.NANOSECONDS);
        pool.allowCoreThreadTimeOut(true);
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            // -Dlauncher.permissions=ask: nothing granted, the app's requests are answered with allow / deny.
            if (info.requestedPermissions != null && !"ask".equals(System.getProperty("launcher.permissions"))) {
                shadowOf(app).grantPermissions(info.requestedPermissions);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // The framework's clock (DateUtils.isToday, for one) reads the wall clock the app reads, as on a device.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Robolectric's PNG encoder takes quality 100 (the app's) as "no compression", so a signature of
        // 800x600 is about 2 MB of base64 in its upload row; a device's cursor window (2 MB) would not hold
        // the row, so the host's is made larger.
        try {
            Field windowSize = android.database.CursorWindow.class.getDeclaredField("sCursorWindowSize");
            windowSize.setAccessible(true);
            windowSize.setInt(null, 8 * 1024 * 1024);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The media provider: before a file: URI goes to the camera app, the framework has it scan the file
        // and puts the URI it answers in the request; with no media database here that is the file's URI.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setLocationEnabled(true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    /** Points the app's "Custom" environment, as a user would choose it, at the given server URL. */
    public void useServer(String url) {
        Settings.getInstance().setCustomUrl(url);
        List<RestHelper.NetworkEnvironment> options = new RestHelper.NetworkEnvironment().getEnvironmentOptions();
        RestHelper.setEnvironment(options.get(options.size() - 1), options.size() - 1);
    }

    /** Starts the manifest's MAIN/LAUNCHER activity. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            intent.setComponent(app.getPackageManager().resolveActivity(intent, 0).getComponentInfo().getComponentName());
        }
        start(intent, -1);
        settle();
        return top();
    }

    /** The app's icon tapped again: its task brought to the front, or the launcher activity started when there is none. */
    public Activity relaunch() {
        Screen top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (top == null || !top.stopped) {
            return launch();
        }
        top.controller.restart().resume();
        top.paused = false;
        top.stopped = false;
        settle();
        return top();
    }

    /** The home key: the app goes to the background. */
    public void home() {
        Screen top = stack.get(stack.size() - 1);
        top.controller.userLeaving().pause().stop();
        top.paused = true;
        top.stopped = true;
        // The app's own timer (2 s after the last pause) marks it in the background; it runs on the real clock.
        try {
            Thread.sleep(2500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        settle();
    }

    /** A newer build installed and started: version code one up, the screens ended, the Application created again. */
    public Activity update() {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.setLongVersionCode(info.getLongVersionCode() + 1);
        while (!stack.isEmpty()) {
            close(stack.remove(stack.size() - 1));
        }
        app.onTerminate();
        app.onCreate();
        return launch();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity;
    }

    /** Intents the app sent to other apps (dialler, maps, e-mail, viewers), oldest first. */
    public List<String> outsideIntents() {
        return outside;
    }

    /** The activity intents themselves among outsideIntents() (Intent.toString hides a phone number or map URL). */
    public List<Intent> outsideActivityIntents() {
        return outsideActivities;
    }

    // ---- the activity manager and the background work ----

    /** Runs the app until it is quiet: main looper, AsyncTasks, due alarms, started services and activities. */
    public void settle() {
        long deadline = System.currentTimeMillis() + 60_000;
        // Work the app has put off for a short while (a splash, a delayed refresh) is run by letting the clock jump.
        long jumpBudget = 5_000;
        // Frames are drawn for 600 ms after each action (the longest a drawer takes to slide open or shut), so a
        // spinner that animates for ever does not keep the device busy.
        long drawUntil = SystemClock.uptimeMillis() + 600;
        // A screen whose views animate (a list's rows fading in) is drawn, and is busy, until the animations end.
        boolean animating = false;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < deadline) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - wallClock)));
            wallClock = now;
            shadowOf(Looper.getMainLooper()).idle();
            if (animating || SystemClock.uptimeMillis() < drawUntil) {
                animating = drawFrame();
            }
            boolean did = fireDueAlarms() | startServices() | startActivities() | finishActivities();
            if (did || animating || asyncTasksBusy() || appThreadsBusy() || !shadowOf(Looper.getMainLooper()).isIdle()) {
                quiet = 0;
            } else if (quiet == 2 && jumpBudget > 0) {
                long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
                if (next > 0 && next <= jumpBudget) {
                    jumpBudget -= next;
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(next));
                    quiet = 0;
                } else {
                    quiet++;
                }
            } else {
                quiet++;
            }
            SystemClock.sleep(0);
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Draws the top screen when something on it changed, as a device draws a frame: views that move on
     * while they are drawn (a drawer sliding open, a list scrolling) go on moving. Returns whether a view animation
     * that ends (a list's rows fading in) is still running on the screen after the frame.
     */
    private boolean drawFrame() {
        Activity activity = top();
        View root = activity == null ? null : activity.getWindow().getDecorView();
        if (root == null || !root.isDirty() || root.getWidth() <= 0 || root.getHeight() <= 0) {
            return false;
        }
        if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
            frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        }
        setDrawingTime(root);
        root.draw(new Canvas(frame));
        return animating(root);
    }

    /**
     * Gives a window's views the frame's time, as a device's ViewRootImpl does before it draws a frame: a view
     * animation takes its time from it (here nothing else sets it, and at 0 an animation stays at its first frame).
     */
    private static void setDrawingTime(View root) {
        Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
        if (attachInfo != null) {
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
        }
    }

    /**
     * Whether the view or a view in it that is drawn (as ViewGroup.dispatchDraw draws: shown, or animating) has an
     * animation that has not ended; one that repeats for ever does not count.
     */
    private static boolean animating(View view) {
        Animation animation = view.getAnimation();
        if (animation != null && !animation.hasEnded() && animation.getRepeatCount() != Animation.INFINITE) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if ((child.getVisibility() == View.VISIBLE || child.getAnimation() != null) && animating(child)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** AsyncTasks queued or running: the serial executor hands its next task to the pool before the last one ends. */
    private static boolean asyncTasksBusy() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return pool.getCompletedTaskCount() < pool.getTaskCount();
    }

    /**
     * Whether a thread other than this one is running the app's code (a download, an upload, a worker thread), or an
     * AsyncTask pool thread has a task; other threads left over from an earlier run of the app in this JVM do not count.
     */
    private boolean appThreadsBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // An AsyncTask pool thread (of any run) that is not waiting for work nor ending has a task, which the
            // pool's counts do not show until the thread has begun it.
            if (thread.getKey().getName().startsWith("AsyncTask #")) {
                String stack = Arrays.toString(thread.getValue());
                if (!stack.contains("ThreadPoolExecutor.getTask") && !stack.contains("processWorkerExit")) {
                    return true;
                }
            }
            if (thread.getKey() == Thread.currentThread() || earlierThreads.contains(thread.getKey())) {
                continue;
            }
            // Started and not yet running: the app's own threads (a `new Thread`, e.g. the download's) have no name.
            if (thread.getValue().length == 0 && thread.getKey().getName().startsWith("Thread-")) {
                return true;
            }
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("com.belritra.mobile1.")
                        && !frame.getClassName().startsWith("com.belritra.mobile1.host.")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Lets the device's clock run on by the given time (due alarms fire), then settles. */
    public void passTime(Duration time) {
        wallClockAhead += time.toMillis();
        shadowOf(Looper.getMainLooper()).idleFor(time);
        settle();
    }

    private boolean fireDueAlarms() {
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(manager);
        boolean fired = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            boolean wall = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
            long now = wall ? System.currentTimeMillis() + wallClockAhead : SystemClock.elapsedRealtime();
            if (alarm.triggerAtTime <= now) {
                alarms.fireAlarm(alarm);
                if (alarm.interval > 0 && alarm.operation != null) {
                    // As on a device, a repeating alarm whose time has long passed comes next one interval from now.
                    manager.cancel(alarm.operation);
                    manager.setRepeating(alarm.type, now + alarm.interval, alarm.interval, alarm.operation);
                }
                fired = true;
            }
        }
        return fired;
    }

    private boolean startServices() {
        boolean started = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started = true;
            android.content.pm.ResolveInfo resolved = app.getPackageManager().resolveService(intent, 0);
            if (intent.getComponent() == null && resolved == null) {
                outside.add(intent.toString());
                continue;
            }
            try {
                Class<?> type = Class.forName(intent.getComponent() != null ? intent.getComponent().getClassName()
                        : resolved.serviceInfo.name);
                Service service = services.get(type);
                if (service != null && shadowOf(service).isStoppedBySelf()) {
                    service.onDestroy();
                    services.remove(type);
                    service = null;
                }
                if (service == null) {
                    service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                    services.put(type, service);
                }
                service.onStartCommand(intent, 0, ++serviceStartId);
            } catch (ClassNotFoundException e) {
                outside.add(intent.toString());
            }
        }
        return started;
    }

    private boolean startActivities() {
        List<ShadowActivity.IntentForResult> forResult = new ArrayList<>();
        boolean started = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            // Also those an activity started from its onCreate (a screen that opens the camera at once).
            Activity top = top();
            ShadowActivity.IntentForResult next;
            while (top != null && (next = shadowOf(top).getNextStartedActivityForResult()) != null) {
                forResult.add(next);
            }
            started = true;
            // The activity started last may itself have started one for a result, from its onCreate.
            while (top() != null && (next = shadowOf(top()).getNextStartedActivityForResult()) != null) {
                forResult.add(next);
            }
            int requestCode = -1;
            for (ShadowActivity.IntentForResult candidate : forResult) {
                if (candidate.intent == intent) {
                    requestCode = candidate.requestCode;
                }
            }
            start(intent, requestCode);
        }
        return started;
    }

    private void start(Intent intent, int requestCode) {
        Screen caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()) || Intent.ACTION_GET_CONTENT.equals(intent.getAction())
                && String.valueOf(intent.getType()).startsWith("image/")) {
            takePhoto(caller, intent, requestCode);
            return;
        }
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            // The device's permission dialog: the screen shows the request, answered with allow / deny.
            return;
        }
        ActivityInfo info = intent.resolveActivityInfo(app.getPackageManager(), 0);
        if (info == null || !app.getPackageName().equals(info.packageName)) {
            outside.add(describe(intent));
            outsideActivities.add(intent);
            return;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(info.name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                close(stack.remove(stack.size() - 1));
            }
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            int at = -1;
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).activity.getClass() == type) {
                    at = i;
                }
            }
            if (at >= 0) {
                while (stack.size() > at + 1) {
                    close(stack.remove(stack.size() - 1));
                }
                Screen existing = stack.get(at);
                if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
                    (existing.paused ? existing.controller : existing.controller.pause()).newIntent(intent).resume();
                    existing.paused = false;
                    existing.stopped = false;
                    return;
                }
                close(stack.remove(at));
            }
        }
        Screen top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (top != null && !top.paused) {
            // As on a device, the activity below pauses (once) before the new one resumes, also one that finished.
            top.controller.pause();
            if (!top.activity.isFinishing()) {
                top.controller.stop();
                top.stopped = true;
            }
            top.paused = true;
        }
        Screen screen = new Screen();
        screen.intent = intent;
        screen.requestCode = requestCode;
        screen.controller = Robolectric.buildActivity(type, intent).setup();
        screen.activity = screen.controller.get();
        stack.add(screen);
    }

    private boolean finishActivities() {
        boolean finished = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen screen = stack.get(i);
            if (!screen.activity.isFinishing()) {
                continue;
            }
            finished = true;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            close(screen);
            Screen below = i > 0 ? stack.get(i - 1) : null;
            if (below != null && screen.requestCode >= 0 && !below.activity.isFinishing()) {
                ShadowActivity finishedShadow = shadowOf(screen.activity);
                shadowOf(below.activity).receiveResult(screen.intent, finishedShadow.getResultCode(),
                        finishedShadow.getResultIntent());
            }
            if (wasTop && below != null && !below.activity.isFinishing() && i == stack.size()) {
                below.controller.restart().resume();
                below.paused = false;
                below.stopped = false;
            }
        }
        return finished;
    }

    private void close(Screen screen) {
        try {
            if (!screen.paused) {
                screen.controller.pause();
            }
            if (!screen.stopped) {
                screen.controller.stop();
            }
            screen.controller.destroy();
        } catch (IllegalStateException | NullPointerException e) {
            // Already paused or stopped by the activity's own finish.
        }
    }

    // ---- what a user does ----

    /**
     * Taps the view with the given id name (in the open dialog first), or the item at a position of a list; with a
     * position and an id that is not a list's, the Nth (from 0) shown view of that id or text (e.g. one card's button).
     */
    public void tap(String id, Integer position) {
        View view = find(id);
        if (position != null) {
            // The row or view is brought into view first; a row with its own listener takes the tap itself.
            View child = scroll(id, position);
            if (view instanceof AdapterView && (child == null || !child.hasOnClickListeners())) {
                ((AdapterView<?>) view).performItemClick(child, position, ((AdapterView<?>) view).getItemIdAtPosition(position));
            } else {
                child.performClick();
            }
        } else {
            // As under a finger, a view that takes no taps passes the tap to the one around it that does
            // (a row with its own listener, or a list's item).
            View target = view;
            while (!target.isClickable() && target.getParent() instanceof View
                    && !(target.getParent() instanceof AdapterView)) {
                target = (View) target.getParent();
            }
            if (!target.isClickable() && target.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) target.getParent();
                int at = list.getPositionForView(target);
                list.performItemClick(target, at, list.getItemIdAtPosition(at));
            } else {
                (target.isClickable() ? target : view).performClick();
            }
        }
        settle();
    }

    /** Brings row N of a list, or else the Nth (from 0) shown view of that id or text, into view; returns it. */
    public View scroll(String id, int position) {
        View view = find(id);
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
                list.setSelection(position);
                settle();
            }
            return list.getChildAt(position - list.getFirstVisiblePosition());
        }
        List<View> all = new ArrayList<>();
        Dialog dialog = openDialog();
        collect(dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView(), idOf(id), id, all);
        View found = all.get(position);
        found.requestRectangleOnScreen(new android.graphics.Rect(0, 0, found.getWidth(), found.getHeight()), true);
        settle();
        return found;
    }

    /** Selects item N of a drop-down (Spinner). */
    public void pick(String id, int position) {
        ((Spinner) find(id)).setSelection(position);
        settle();
    }

    private static void collect(View view, int resId, String text, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (resId != 0 ? view.getId() == resId
                : view instanceof TextView && text.equalsIgnoreCase(String.valueOf(((TextView) view).getText()).trim())) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), resId, text, found);
            }
        }
    }

    /** Picks the item with the given id name of the popup menu that is shown (a card's actions). */
    public void popup(String id) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        if (popup == null || !shadowOf(popup).isShowing() || popup.getMenu().findItem(idOf(id)) == null) {
            throw new IllegalArgumentException("no popup menu item " + id);
        }
        MenuItem item = popup.getMenu().findItem(idOf(id));
        popup.dismiss();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        settle();
    }

    /** Draws a stroke with a finger across the view (a signature). */
    public void draw(String id) {
        View view = find(id);
        int width = view.getWidth() > 0 ? view.getWidth() : 400;
        int height = view.getHeight() > 0 ? view.getHeight() : 200;
        long time = SystemClock.uptimeMillis();
        int steps = 24;
        for (int i = 0; i <= steps; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == steps ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float x = width * (0.1f + 0.8f * i / steps);
            float y = height * (i % 2 == 0 ? 0.3f : 0.7f);
            MotionEvent event = MotionEvent.obtain(time, time + i * 10, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        settle();
    }

    /** Swipes a finger across the view from right to left (the next page), or from left to right (the previous). */
    public void swipe(String id, boolean toNext) {
        View view = find(id);
        int width = view.getWidth() > 0 ? view.getWidth() : 400;
        int height = view.getHeight() > 0 ? view.getHeight() : 400;
        // The touches go through the window at the view's place, as a finger's do, so a screen's
        // own gesture detector (its onTouchEvent) gets what the views under them leave.
        int[] location = new int[2];
        view.getLocationInWindow(location);
        long time = SystemClock.uptimeMillis();
        int steps = 10;
        for (int i = 0; i <= steps; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == steps ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float fraction = 0.1f + 0.8f * i / steps;
            float x = location[0] + width * (toNext ? 1 - fraction : fraction);
            MotionEvent event = MotionEvent.obtain(time, time + i * 10, action, x, location[1] + height / 2f, 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
        settle();
    }

    public void type(String id, String text) {
        ((EditText) find(id)).setText(text);
        settle();
    }

    /** Presses the keyboard's Done key in a text field. */
    public void done(String id) {
        ((TextView) find(id)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
    }

    public void menu(String id) {
        // "home" is the action bar's home button (up, or the drawer), not an app id of that name.
        int item = id.equals("home") ? android.R.id.home : idOf(id);
        if (item == 0) {
            throw new IllegalArgumentException("no id " + id);
        }
        Menu options = optionsMenu(top());
        MenuItem offered = options == null ? null : options.findItem(item);
        if (offered != null && (!offered.isVisible() || !offered.isEnabled())) {
            throw new IllegalArgumentException("menu item " + id + " is not offered (hidden or disabled)");
        }
        // An item the action bar shows is tapped there, so its android:onClick handler runs as on a device.
        View shown = top().getWindow().getDecorView().findViewById(item);
        if (shown != null && shown.isShown() && shown.hasOnClickListeners()) {
            shown.performClick();
        } else {
            shadowOf(top()).clickMenuItem(item);
        }
        settle();
    }

    public void back() {
        Dialog dialog = openDialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else {
            top().onBackPressed();
        }
        settle();
    }

    /** The options menu the window made for the activity (its action bar and overflow), or null. */
    private static Menu optionsMenu(Activity activity) {
        Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
                ReflectionHelpers.ClassParameter.from(int.class, android.view.Window.FEATURE_OPTIONS_PANEL),
                ReflectionHelpers.ClassParameter.from(boolean.class, false));
        return panel == null ? null : ReflectionHelpers.getField(panel, "menu");
    }

    /** The notifications shown in the status bar, oldest first. */
    public List<StatusBarNotification> notifications() {
        List<StatusBarNotification> shown = new ArrayList<>(List.of(
                ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()));
        shown.sort(java.util.Comparator.comparingLong(StatusBarNotification::getPostTime));
        return shown;
    }

    /** Taps notification N: its content intent is sent, and it goes away if it cancels itself. */
    public void tapNotification(int position) throws android.app.PendingIntent.CanceledException {
        StatusBarNotification shown = notifications().get(position);
        if ((shown.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(shown.getTag(), shown.getId());
        }
        shown.getNotification().contentIntent.send();
        settle();
    }

    /** The permission request the top screen shows, not yet answered. */
    public ShadowActivity.PermissionsRequest permissionRequest() {
        ShadowActivity.PermissionsRequest request = top() == null ? null : shadowOf(top()).getLastRequestedPermission();
        return request == answeredPermissions ? null : request;
    }

    /** Answers the shown permission request: allow grants them, deny refuses them (a rationale is then due). */
    public void answerPermissions(boolean allow) {
        ShadowActivity.PermissionsRequest request = permissionRequest();
        if (request == null) {
            throw new IllegalStateException("no permission request shown");
        }
        answeredPermissions = request;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            if (allow) {
                shadowOf(app).grantPermissions(request.requestedPermissions[i]);
            } else {
                results[i] = PackageManager.PERMISSION_DENIED;
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(request.requestedPermissions[i], true);
            }
        }
        top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
    }

    /** The texts of the toasts shown since the last call. */
    public List<String> newToasts() {
        List<String> texts = new ArrayList<>();
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (Toast toast : shown.subList(toastsSeen, shown.size())) {
            texts.add(ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        toastsSeen = shown.size();
        return texts;
    }

    /** Presses a button of the open dialog: positive, negative or neutral. */
    public void button(String which) {
        android.app.AlertDialog dialog = (android.app.AlertDialog) openDialog();
        int button = which.startsWith("pos") ? android.app.AlertDialog.BUTTON_POSITIVE
                : which.startsWith("neg") ? android.app.AlertDialog.BUTTON_NEGATIVE : android.app.AlertDialog.BUTTON_NEUTRAL;
        dialog.getButton(button).performClick();
        settle();
    }

    /** Taps the item at a position of the open dialog's list. */
    public void item(int position) {
        android.app.AlertDialog dialog = (android.app.AlertDialog) openDialog();
        if (dialog.getListView() != null) {
            shadowOf(dialog).clickOnItem(position);
        } else {
            // A list the app gave the dialog as its view.
            AdapterView<?> list = listIn(dialog.getWindow().getDecorView());
            list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                    list.getItemIdAtPosition(position));
        }
        settle();
    }

    private static AdapterView<?> listIn(View view) {
        if (view instanceof AdapterView) {
            return (AdapterView<?>) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdapterView<?> list = listIn(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    public Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The view with the given id name, or else the one that shows the given text (in the open dialog first). */
    public View find(String id) {
        Dialog dialog = openDialog();
        List<View> roots = new ArrayList<>();
        if (dialog != null) {
            roots.add(dialog.getWindow().getDecorView());
        }
        roots.add(top().getWindow().getDecorView());
        int resId = idOf(id);
        for (View root : roots) {
            View view = resId != 0 ? root.findViewById(resId) : withText(root, id);
            if (view != null) {
                return view;
            }
        }
        throw new IllegalArgumentException("no view " + id + " on " + top().getClass().getSimpleName());
    }

    private static View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && (text.equalsIgnoreCase(String.valueOf(((TextView) view).getText()).trim())
                || text.equalsIgnoreCase(String.valueOf(((TextView) view).getHint()).trim()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private int idOf(String name) {
        if (name.matches("\\d+")) {
            // A view the app made in code with a number as its id.
            return Integer.parseInt(name);
        }
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) {
            id = app.getResources().getIdentifier(name, "id", "android");
        }
        return id;
    }

    // ---- what the device gives ----

    /** A GPS fix. */
    public void location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis() + wallClockAhead);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        settle();
    }

    /** The camera's next preview frame shows a Code 128 barcode of the text. */
    public void scan(String text) {
        Camera camera = findCamera(top());
        if (camera == null) {
            throw new IllegalStateException("no open camera on " + top().getClass().getSimpleName());
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size != null ? size.width : 640;
        int height = size != null ? size.height : 480;
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 255);
        java.util.Arrays.fill(frame, width * height, frame.length, (byte) 128);
        try {
            BitMatrix code = new MultiFormatWriter().encode(text, BarcodeFormat.CODE_128, width / 2, height / 4);
            int left = (width - code.getWidth()) / 2;
            int topRow = (height - code.getHeight()) / 2;
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    if (code.get(x, y)) {
                        frame[(topRow + y) * width + left + x] = 0;
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        shadowOf(camera).invokePreviewCallback(frame);
        settle();
    }

    private static Camera findCamera(Object owner) {
        for (int depth = 0; depth < 3 && owner != null; depth++) {
            Object next = null;
            for (Class<?> c = owner.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    try {
                        field.setAccessible(true);
                        Object value = field.get(owner);
                        if (value instanceof Camera) {
                            return (Camera) value;
                        }
                        if (value != null && value.getClass().getName().contains("CameraManager")) {
                            next = value;
                        }
                    } catch (ReflectiveOperationException | RuntimeException e) {
                        // not readable: skip it
                    }
                }
            }
            owner = next;
        }
        return null;
    }

    /** The camera app's next answer is "cancelled". */
    public void cancelNextPhoto() {
        cancelPhoto = true;
    }

    /** The camera app (or the gallery, for a picked image) answers with a picture, or cancelled once after cancelNextPhoto. */
    private void takePhoto(Screen caller, Intent request, int requestCode) {
        if (cancelPhoto && caller != null && requestCode >= 0) {
            cancelPhoto = false;
            shadowOf(caller.activity).receiveResult(request, Activity.RESULT_CANCELED, null);
            return;
        }
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(40, 120, 200));
        try {
            if (output != null) {
                File file = "file".equals(output.getScheme()) ? new File(output.getPath()) : null;
                if (file != null) {
                    file.getParentFile().mkdirs();
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    }
                } else {
                    try (java.io.OutputStream out = app.getContentResolver().openOutputStream(output)) {
                        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    }
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        if (caller != null && requestCode >= 0) {
            Intent data = new Intent();
            if (Intent.ACTION_GET_CONTENT.equals(request.getAction())) {
                File file = new File(app.getCacheDir(), "gallery_" + System.currentTimeMillis() + ".jpg");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
                data.setData(Uri.fromFile(file));
            } else if (output == null) {
                data.putExtra("data", picture);
            }
            shadowOf(caller.activity).receiveResult(request, Activity.RESULT_OK, data);
        }
    }

    /** An intent for another app, whole: its data unmasked and its extras, a chooser's wrapped intent among them. */
    private static String describe(Intent intent) {
        StringBuilder out = new StringBuilder("Intent { ").append(intent.getAction());
        if (intent.getDataString() != null) {
            out.append(" dat=").append(intent.getDataString());
        }
        if (intent.getType() != null) {
            out.append(" typ=").append(intent.getType());
        }
        if (intent.getComponent() != null) {
            out.append(" cmp=").append(intent.getComponent().flattenToShortString());
        }
        Bundle extras = intent.getExtras();
        for (String key : extras == null ? java.util.Collections.<String>emptySet() : new java.util.TreeSet<>(extras.keySet())) {
            Object value = extras.get(key);
            out.append(' ').append(key).append('=').append(value instanceof Intent ? describe((Intent) value)
                    : value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value);
        }
        return out.append(" }").toString();
    }

    /** The dispatcher's chat message, written into the route's room on the Firebase stand-in as another client writes it. */
    public void dispatcher(String route, String text) {
        Map<String, Object> message = new HashMap<>();
        message.put("user", "dispatcher");
        message.put("messageText", text);
        message.put("timeStamp", DateUtils.toISOFormatString(new java.util.Date()));
        FirebaseDatabase.getInstance().getReference().child("rooms").child(route).child("messages").push().setValue(message);
        settle();
    }

    /** A push message with the given data reaches the app's messaging service. */
    public void push(Map<String, String> data) {
        ETFirebaseMessagingService service = Robolectric.setupService(ETFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage(data));
        settle();
    }

    // ---- what the screen shows ----

    public String screen() {
        StringBuilder out = new StringBuilder();
        Activity activity = top();
        if (activity == null) {
            return "(no activity)\n";
        }
        out.append("== ").append(activity.getClass().getSimpleName()).append(" | ").append(activity.getTitle());
        out.append("   (back stack:");
        for (Screen screen : stack) {
            out.append(' ').append(screen.activity.getClass().getSimpleName());
        }
        out.append(stack.get(stack.size() - 1).stopped ? ")   (in the background)\n" : ")\n");
        describe(activity.getWindow().getDecorView(), out, 1);
        for (android.app.Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof MapFragment) {
                Object map = ReflectionHelpers.getField(fragment, "map");
                for (Object marker : (List<?>) ReflectionHelpers.getField(map, "markers")) {
                    com.google.android.gms.maps.model.LatLng at = ReflectionHelpers.getField(marker, "position");
                    out.append("  marker ").append(((com.google.android.gms.maps.model.Marker) marker).getTitle().replace('\n', ' '))
                            .append(" at ").append(at == null ? "?" : at.latitude + "," + at.longitude).append('\n');
                }
            }
        }
        Menu options = optionsMenu(activity);
        String header = "-- menu\n";
        for (int i = 0; options != null && i < options.size(); i++) {
            MenuItem item = options.getItem(i);
            if (item.isVisible()) {
                out.append(header).append("  #").append(name(item.getItemId())).append(' ')
                        .append(item.getTitle()).append(item.isEnabled() ? "" : " (disabled)").append('\n');
                header = "";
            }
        }
        Dialog dialog = openDialog();
        if (dialog != null) {
            out.append("-- dialog\n");
            describe(dialog.getWindow().getDecorView(), out, 1);
        }
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        if (popup != null && shadowOf(popup).isShowing()) {
            out.append("-- popup menu\n");
            for (int i = 0; i < popup.getMenu().size(); i++) {
                MenuItem item = popup.getMenu().getItem(i);
                out.append("  #").append(name(item.getItemId())).append(' ').append(item.getTitle()).append('\n');
            }
        }
        ShadowActivity.PermissionsRequest request = permissionRequest();
        if (request != null) {
            out.append("-- permission request (allow / deny): ").append(String.join(" ", request.requestedPermissions)).append('\n');
        }
        List<StatusBarNotification> shown = notifications();
        for (int i = 0; i < shown.size(); i++) {
            Bundle extras = shown.get(i).getNotification().extras;
            out.append(i == 0 ? "-- notifications\n" : "").append("  ").append(i).append(": ")
                    .append(extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
                    .append(extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return out.toString();
    }

    private void describe(View view, StringBuilder out, int depth) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() > 0 ? name(view.getId()) : null;
        String text = null;
        if (view instanceof TextView) {
            CharSequence value = ((TextView) view).getText();
            text = value == null || value.length() == 0 ? null : value.toString().replace('\n', ' ');
            if (text == null && view instanceof EditText && ((EditText) view).getHint() != null) {
                text = "(" + ((EditText) view).getHint() + ")";
            }
        }
        if (view instanceof Spinner && ((Spinner) view).getSelectedView() instanceof TextView) {
            text = "[" + ((TextView) ((Spinner) view).getSelectedView()).getText() + "]";
        }
        if (view instanceof Checkable) {
            text = (((Checkable) view).isChecked() ? "[x] " : "[ ] ") + (text == null ? "" : text);
        }
        if (text != null || (id != null && (view instanceof AdapterView || view.isClickable()))) {
            out.append("  ".repeat(depth)).append(id != null ? "#" + id + " " : "")
                    .append(view instanceof AdapterView ? "list " : "").append(text != null ? text : "").append('\n');
        }
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out, view instanceof AdapterView ? depth + 1 : depth);
            }
        }
    }

    private String name(int id) {
        if (id >>> 24 == 0) {
            // An id the app gave a view it made in code, not a resource's: the view is addressed by the number.
            return String.valueOf(id);
        }
        try {
            return app.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A picture of the screen as a PNG file. */
    public void shot(File file) throws java.io.IOException {
        View root = top().getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        setDrawingTime(root);
        root.draw(new Canvas(bitmap));
        Dialog dialog = openDialog();
        if (dialog != null) {
            View decor = dialog.getWindow().getDecorView();
            setDrawingTime(decor);
            Canvas canvas = new Canvas(bitmap);
            canvas.translate((width - decor.getWidth()) / 2f, (height - decor.getHeight()) / 2f);
            decor.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
