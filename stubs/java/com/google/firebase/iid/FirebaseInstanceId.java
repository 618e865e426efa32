// Stand-in for Firebase Instance ID's FirebaseInstanceId, written for this project: the token is made on the device
// and kept (in memory) until deleteInstanceId().
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /**
     * Makes a token when there is none and, as Firebase does, tells the app's FirebaseInstanceIdService
     * (onTokenRefresh) through a service intent with action FirebaseInstanceIdService.ACTION_TOKEN_REFRESH.
     */
    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
            Context context = ActivityThread.currentApplication();
            context.startService(new Intent(FirebaseInstanceIdService.ACTION_TOKEN_REFRESH).setPackage(context.getPackageName()));
        }
        return token;
    }

    public synchronized void deleteInstanceId() throws IOException {
        token = null;
    }
}
