package com.belritra.mobile1.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import com.belritra.mobile1.BuildConfig;
import com.belritra.mobile1.activities.ETrackApp;

import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Device and app facts sent with feedback and logs. The version name is BuildConfig's plain one
 * (for example "4.4.00"), since it is also an FCM topic name; Settings.getAppVersionName adds a
 * "Kilo - " prefix for display.
 */
public class SystemInformation {

    public static String getLocaleName() {
        return Locale.getDefault().getDisplayName();
    }

    public static String getApplicationVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    /** The installed package's version code (a newer build installed over this one has a higher one). */
    public static int getApplicationVersionCode() {
        Context context = ETrackApp.getApp();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return BuildConfig.VERSION_CODE;
        }
    }

    /**
     * Manufacturer and model, for example "Samsung SM-G950F"; the manufacturer is not repeated
     * when the model already starts with it.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    /**
     * For example "Android 9 (API 28)".
     */
    public static String getAndroidVersionName() {
        return String.format(Locale.US, "Android %s (API %d)", Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
    }

    /**
     * The density bucket and dpi, for example "xxhdpi (480 dpi)".
     */
    public static String getDisplayDensity() {
        int densityDpi = Resources.getSystem().getDisplayMetrics().densityDpi;
        String bucket;
        if (densityDpi <= DisplayMetrics.DENSITY_LOW) {
            bucket = "ldpi";
        } else if (densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
            bucket = "mdpi";
        } else if (densityDpi <= DisplayMetrics.DENSITY_HIGH) {
            bucket = "hdpi";
        } else if (densityDpi <= DisplayMetrics.DENSITY_XHIGH) {
            bucket = "xhdpi";
        } else if (densityDpi <= DisplayMetrics.DENSITY_XXHIGH) {
            bucket = "xxhdpi";
        } else {
            bucket = "xxxhdpi";
        }
        return String.format(Locale.US, "%s (%d dpi)", bucket, densityDpi);
    }

    public static LinkedHashMap<String, String> getSystemInformation() {
        LinkedHashMap<String, String> information = new LinkedHashMap<>();
        information.put("App Version", getApplicationVersionName());
        information.put("App Version Code", String.valueOf(getApplicationVersionCode()));
        information.put("Device", getDeviceName());
        information.put("OS Version", getAndroidVersionName());
        information.put("Language", getLocaleName());
        information.put("Display Density", getDisplayDensity());
        return information;
    }

    private static String capitalize(String text) {
        return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
