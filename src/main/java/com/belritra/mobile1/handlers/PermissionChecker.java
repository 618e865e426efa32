/*
 * Central place for runtime permission and location-mode checks, held as one shared instance
 * created eagerly. Activities call the check methods, which report a grant at once, request the
 * permission from the system, or show an alert that sends the user to system settings; the
 * activity must implement IPermissionEventHandler to receive the result events. Results come back
 * through onRequestPermissionHandler, which starts geofencing and the location alarm when a
 * location permission is granted, then dispatches to a stored callback for the request code or to
 * the activity. The instance remembers the alerts it is showing and the activity each belongs to,
 * so repeated checks reuse or suppress them instead of stacking dialogs.
 */
package com.belritra.mobile1.handlers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;

import com.belritra.mobile1.R;
import com.belritra.mobile1.activities.ETrackApp;
import com.belritra.mobile1.controls.EtrackAlertDialogBuilder;
import com.belritra.mobile1.framework.GeofenceManager;
import com.belritra.mobile1.framework.Permission;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.services.GeoLocationService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PermissionChecker {
    private static PermissionChecker instance = new PermissionChecker();
    /**
     * Request code for the single batch request made by requestPermissions;
     * onRequestPermissionHandler handles this code apart from the per-permission codes.
     */
    private final int DeniedPermissionRequest = 0;

    private static final Object synclock = new Object();

    /**
     * True from the moment a permission alert is shown until it is dismissed; together with
     * alertActivity it suppresses a second alert for the same activity.
     */
    private boolean isShowingAlert = false;

    /**
     * Callbacks keyed by a permission's request code, stored by the callback overload of
     * handlePermissionCheck and looked up when the matching result arrives.
     */
    private Map<Integer, PermissionRequestCallback> resultCodePermissionCheckHandlerMap;
    /**
     * The cached mandatory-permission and high-accuracy alerts are tied to the activity they were
     * built with; a check from another activity builds a new one.
     */
    private AlertDialog mandatoryPermissionAlert;
    private Activity mandatoryPermissionAlertActivity;
    /**
     * Held weakly so the activity that owns the open alert can still be garbage collected.
     */
    private WeakReference<Activity> alertActivity;
    private AlertDialog highAccuracyAlert;
    private Activity highAccuracyAlertActivity;

    private PermissionChecker() {
        resultCodePermissionCheckHandlerMap = new HashMap<>();
    }

    public interface IPermissionEventHandler {
        void onPermissionGranted(Permission permission);

        void onPermissionDenied(Permission permission);

        void onPermissionPending(Permission permission);

        void onStartingAppDetailActivity();
    }

    public interface PermissionRequestCallback {
        void executeOnPermissionGranted();
    }

    public interface PermissionStatusCheckCallback {
        void permissionCheckResult(boolean result);
    }

    /**
     * The instance is created at class load, so the lock only guards the read.
     */
    public static PermissionChecker getInstance() {
        synchronized (synclock) {
            return instance;
        }
    }

    /**
     * Asks in one system request for every permission from Permission.getAllPermissions that is
     * currently denied, with request code 0; nothing happens when none are denied.
     */
    public void requestPermissions(Activity activity) {
        List<Permission> deniedPermissions = getDeniedPermissions(activity);
        if (deniedPermissions.size() != 0) {
            List<String> stringPermissions = new ArrayList<>();
            for (Permission permission : deniedPermissions) {
                stringPermissions.add(permission.toString());
            }
            ActivityCompat.requestPermissions(activity, stringPermissions.toArray(new String[stringPermissions.size()]), DeniedPermissionRequest);
        }
    }

    /**
     * Returns false and shows a blocking alert while any listed permission is denied; the alert is
     * built once per activity and shown again if hidden.
     */
    public boolean checkAndForceMandatoryPermissions(final Activity activity, List<Permission> permissions) {
        boolean permissionGranted = true;
        List<Permission> deniedPermissions = getDeniedPermissions(activity, permissions);

        // Only the permissions passed in are checked here, not the full list.
        if (deniedPermissions.size() != 0) {
            permissionGranted = false;
            // Rebuilt when no alert is cached or the caller is a different activity, because the
            // button handlers act on the activity captured here.
            if (mandatoryPermissionAlert == null || mandatoryPermissionAlertActivity != activity) {
                AlertDialog.Builder builder = new EtrackAlertDialogBuilder(activity);
                String message = "Permission(s) required by eTrack to continue:\n\n";
                for (Permission permission : deniedPermissions) {
                    message += permission.permissionGroupName() + "\n";
                }
                builder.setTitle("Permissions Alert")
                        .setMessage(message)
                        .setCancelable(false)
                        .setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Clearing the cache on either button makes the next check build a
                                // fresh alert from the current denied list; a hidden alert that is
                                // shown again keeps the list from when it was built.
                                mandatoryPermissionAlert = null;
                                activity.finish();
                            }
                        })
                        .setPositiveButton(R.string.permission_required_settings, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                mandatoryPermissionAlert = null;
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(intent);
                            }
                        });
                mandatoryPermissionAlert = builder.create();
                mandatoryPermissionAlertActivity = activity;
                mandatoryPermissionAlert.show();
            } else if (!mandatoryPermissionAlert.isShowing()) {
                mandatoryPermissionAlert.show();
            }
        }

        return permissionGranted;
    }

    public void checkAndForceHighAccuracy(final Activity activity) {
        boolean highAccuracyEnabled;
        String message;

        // From API 19 the location mode setting is read and must equal high accuracy; older
        // versions instead need both the GPS and network providers enabled.
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                highAccuracyEnabled = Settings.Secure.getInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE) == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
                message = "eTrack requires location mode set to High Accuracy (GPS, Wi-Fi and mobile networks) to continue.";
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                // If the mode cannot be read, no alert is shown and the activity carries on.
                return;
            }
        } else {
            LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            try {
                boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                highAccuracyEnabled = gps_enabled && network_enabled;
                message = "eTrack requires both GPS and Wi-Fi location enabled to continue.";
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
        }

        if (!highAccuracyEnabled) {
            // Same caching as the mandatory-permission alert: built once per activity, shown again
            // if hidden, and forgotten when either button is pressed.
            if (highAccuracyAlert == null || highAccuracyAlertActivity != activity) {
                AlertDialog.Builder builder = new EtrackAlertDialogBuilder(activity);
                builder.setTitle("Location Alert")
                        .setMessage(message)
                        .setCancelable(false)
                        .setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                highAccuracyAlert = null;
                                activity.finish();
                            }
                        })
                        .setPositiveButton(R.string.location_mode_required_settings, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                highAccuracyAlert = null;
                                // Opens the system location settings; the next call reads the
                                // setting again.
                                activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        });
                highAccuracyAlert = builder.create();
                highAccuracyAlertActivity = activity;
                highAccuracyAlert.show();
            } else if (!highAccuracyAlert.isShowing()) {
                highAccuracyAlert.show();
            }
        }
    }

    public void handlePermissionCheck(final Activity activity, final Permission permission) {
        // Removing any callback for this request code makes a later grant result go to the
        // activity's onPermissionGranted instead of to an old callback.
        resultCodePermissionCheckHandlerMap.remove(permission.requestCode());
        if (ContextCompat.checkSelfPermission(activity, permission.toString())
                != PackageManager.PERMISSION_GRANTED) {
            // The system reports no rationale both before a permission is first requested and
            // after the user chose not to be asked again, so in both cases the user gets an alert
            // pointing to app settings rather than a system prompt.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    permission.toString())) {
                showPermissionRequiredAlert(activity, permission);
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{permission.toString()},
                        permission.requestCode());
            }
        } else {
            ((IPermissionEventHandler) activity).onPermissionGranted(permission);
        }
    }

    /**
     * Stores the callback even when it is null; a null entry makes a later grant fall back to the
     * activity's onPermissionGranted. When the permission is already granted the callback runs at
     * once and the entry stays in the map.
     */
    public void handlePermissionCheck(Activity activity, Permission permission, PermissionRequestCallback handler) {
        resultCodePermissionCheckHandlerMap.put(permission.requestCode(), handler);
        if (ContextCompat.checkSelfPermission(activity,
                permission.toString())
                != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    permission.toString())) {
                showPermissionRequiredAlert(activity, permission);
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{permission.toString()},
                        permission.requestCode());
            }
        } else {
            if (handler != null) {
                handler.executeOnPermissionGranted();
            }
        }
    }


    /**
     * Checks against the application context and reports synchronously through the callback before
     * this method returns.
     */
    public void isPermissionGranted(final Permission permission, PermissionStatusCheckCallback permissionResultCallback) {
        boolean permissionCheckResult;
        permissionCheckResult = ContextCompat.checkSelfPermission(ETrackApp.getApp().getApplicationContext(),
                permission.toString()) == PackageManager.PERMISSION_GRANTED;
        permissionResultCallback.permissionCheckResult(permissionCheckResult);
    }

    /**
     * Only one permission alert at a time; isShowingAlert is cleared on dismiss, so a second
     * request from the same activity while one is open is only logged.
     */
    private void showPermissionRequiredAlert(final Activity activity, final Permission permission) {
        if (isAlertShownFor(activity)) {
            Utility.logInfo("ETrack_Permission", "Already showing alert. Suppressing alert for permission : " + permission.permissionGroupName());
        } else {

            // The activity must implement IPermissionEventHandler: Later reports the permission as
            // pending, and Settings notifies the activity before opening the app details screen.
            final IPermissionEventHandler permissionEventHandler = (IPermissionEventHandler) activity;
            new EtrackAlertDialogBuilder(
                    new ContextThemeWrapper(activity, R.style.AlertDialogCustom))
                    .setTitle(R.string.permission_required_title)
                    .setMessage(String.format(activity.getString(R.string.permission_required_message),
                            permission.permissionGroupName()))

                    .setPositiveButton(activity.getString(R.string.permission_required_settings),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startAppDetailActivity(activity);
                                }
                            })
                    .setNegativeButton(activity.getString(R.string.permission_required_later), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            permissionEventHandler.onPermissionPending(permission);
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            isShowingAlert = false;
                        }
                    })
                    .setCancelable(false)
                    .show();
            // The flag is set after show() and cleared by the dismiss listener, whichever button
            // closes the alert.
            isShowingAlert = true;
            alertActivity = new WeakReference<>(activity);
        }
    }

    /**
     * After a request, a denied permission with no rationale flag is one the system will no longer
     * prompt for, so this is true when something is denied and none of the denied permissions can
     * still be asked for. For example, with camera and location denied and neither allowing a
     * rationale, it returns true.
     */
    private boolean shouldShowPermissionReason(Activity activity) {
        int deniedPermissionCount = getDeniedPermissions(activity).size();
        int permissionRequiringRationaleCount = getPermissionRequiringRationale(activity).size();

        return deniedPermissionCount != 0
                && permissionRequiringRationaleCount == 0;
    }

    private void showPermissionRationale(Activity activity) {
        if (isAlertShownFor(activity)) {
            Utility.logInfo("ETrack_Permission", "Already showing alert. Suppressing permission rationale alert.");
        } else {
            Set<String> groups = getDeniedPermissionGroups(activity);
            // A null set means nothing is denied, and then no alert is shown.
            if (groups != null) {
                // The set has no defined order, so the group lines can appear in any order.
                final String permissionsNewLine = TextUtils.join("\n", groups);
                // Later has no listener and only closes the alert; the dismiss listener still
                // clears the flag.
                new EtrackAlertDialogBuilder(activity)
                        .setTitle(activity.getString(R.string.permission_required_title))
                        .setMessage(String.format(activity.getString(R.string.permission_required_formatted_message),
                                permissionsNewLine))

                        .setPositiveButton(R.string.permission_required_settings,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startAppDetailActivity(activity);
                                    }
                                })
                        .setNegativeButton(R.string.permission_required_later, null)
                        .setCancelable(false)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                isShowingAlert = false;
                            }
                        })
                        .show();
                isShowingAlert = true;
                alertActivity = new WeakReference<>(activity);
            }
        }
    }

    @Nullable
    private Set<String> getDeniedPermissionGroups(Activity activity) {
        // Stays null rather than empty when nothing is denied, so callers have to check for null.
        Set<String> names = null;
        List<Permission> permissionNames = getDeniedPermissions(activity);
        if (permissionNames.size() != 0) {
            names = new HashSet<>();
            // Only phone, location and camera permissions add a group name; other denied
            // permissions are left out, and a name shared by two permissions is kept once.
            for (Permission permission : permissionNames) {
                if (permission == Permission.CallPhone || permission == Permission.PhoneState) {
                    names.add(permission.permissionGroupName());
                }
                if (permission == Permission.GPSLocation || permission == Permission.CellLocation) {
                    names.add(permission.permissionGroupName());
                }
                if (permission == Permission.Camera) {
                    names.add(permission.permissionGroupName());
                }
            }
        }
        return names;
    }

    private List<Permission> getPermissionRequiringRationale(Activity activity) {
        List<Permission> permissionsNeedingRationale = new ArrayList<>();
        List<Permission> deniedPermissions = getDeniedPermissions(activity);
        for (Permission permission : deniedPermissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    permission.toString())) {
                permissionsNeedingRationale.add(permission);
            }
        }
        return permissionsNeedingRationale;
    }

    private boolean isAlertShownFor(Activity activity) {
        // An alert open for a different activity, or for one already collected, does not block a
        // new alert here.
        return isShowingAlert && alertActivity != null && alertActivity.get() == activity;
    }

    /**
     * The activity is told first, before the settings screen covers it.
     */
    private void startAppDetailActivity(Activity activity) {
        ((IPermissionEventHandler) activity).onStartingAppDetailActivity();

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    /**
     * Checks every permission from Permission.getAllPermissions; the overload below checks only
     * the given list.
     */
    private List<Permission> getDeniedPermissions(Activity activity) {
        List<Permission> allPermissions = Permission.getAllPermissions();
        List<Permission> deniedPermissions = new ArrayList<Permission>();
        for (Permission permission : allPermissions) {
            if (ContextCompat.checkSelfPermission(activity,
                    permission.toString())
                    == PackageManager.PERMISSION_DENIED) {
                deniedPermissions.add(permission);
            }
        }
        return deniedPermissions;
    }

    private List<Permission> getDeniedPermissions(Activity activity, List<Permission> permissions) {
        List<Permission> deniedPermissions = new ArrayList<Permission>();
        for (Permission permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity,
                    permission.toString())
                    == PackageManager.PERMISSION_DENIED) {
                deniedPermissions.add(permission);
            }
        }
        return deniedPermissions;
    }

    public void onRequestPermissionHandler(Activity activity, int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // For the batch request, location services start if any location permission was granted,
        // then an explanation alert is shown when none of the remaining denials can be prompted
        // for again.
        if (requestCode == DeniedPermissionRequest) {
            startLocationServices(permissions, grantResults);
            if (shouldShowPermissionReason(activity)) {
                showPermissionRationale(activity);
            }
        } else {
            // Per-permission results are matched by each permission's own request code; only the
            // first matching result is handled, then the loop stops.
            for (int permissionIndex = 0, permissionsLength = permissions.length; permissionIndex < permissionsLength; permissionIndex++) {
                String permissionName = permissions[permissionIndex];
                Permission permission = Permission.getPermission(permissionName);
                if (permission != null && permission.requestCode() == requestCode) {
                    int grantResult = grantResults[permissionIndex];
                    // A granted location permission starts tracking before any callback or
                    // activity event runs.
                    if ((permission == Permission.GPSLocation || permission == Permission.CellLocation)
                            && grantResult == PackageManager.PERMISSION_GRANTED) {
                        startLocationTrackingAndGeofences();
                    }

                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        // The callback is looked up but not removed, so it stays registered until
                        // another handlePermissionCheck call for this code replaces or removes it.
                        PermissionChecker.PermissionRequestCallback permissionResultCallbackHandler = resultCodePermissionCheckHandlerMap.get(requestCode);
                        if (permissionResultCallbackHandler != null) {
                            permissionResultCallbackHandler.executeOnPermissionGranted();
                        } else {
                            ((PermissionChecker.IPermissionEventHandler) activity).onPermissionGranted(permission);
                        }
                    } else {
                        ((IPermissionEventHandler) activity).onPermissionDenied(permission);
                    }

                    break;
                }
            }
        }
    }

    /**
     * Stops at the first granted location permission, so tracking starts once even when GPS and
     * cell location are both granted.
     */
    private void startLocationServices(@NonNull String[] permissions, @NonNull int[] grantResults) {

        for (int permissionIndex = 0, permissionsLength = permissions.length; permissionIndex < permissionsLength; permissionIndex++) {
            String permissionName = permissions[permissionIndex];
            Permission permission = Permission.getPermission(permissionName);
            if (permission != null &&
                    (permission == Permission.GPSLocation || permission == Permission.CellLocation)) {
                int grantResult = grantResults[permissionIndex];
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    startLocationTrackingAndGeofences();
                    break;
                }
            }
        }
    }

    /**
     * Starts geofencing and the location service's alarm; called only after a location permission
     * is granted.
     */
    private void startLocationTrackingAndGeofences() {
        GeofenceManager.getInstance().startGeofencing();
        GeoLocationService.startAlarm();
    }
}
