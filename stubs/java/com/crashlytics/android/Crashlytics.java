// Stand-in for Crashlytics' Crashlytics kit, written for this project: what would go into crash reports is written to
// the Android log (tag "Crashlytics").
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    public static void log(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "User identifier: " + identifier);
    }
}
