/*
 * Manages the app's one Firebase Realtime Database connection and sign-in for the logged-in
 * driver. The private constructor resolves the root reference and the ".info/connected" child and
 * builds the listeners; a DatabaseException there leaves isDatabaseRefAvailable false, so dispose
 * later skips teardown. start registers for local broadcasts, starts ChatProcessor and
 * FirebaseRouteManager, and authenticates at once if lookup data is saved, or later on
 * "lookupdata-complete". Authentication reuses a current Firebase user or fetches a custom token
 * from ContractorService on a background task, then writes users/<uid> with the driver id,
 * broadcasts "firebase-auth-complete" and pushes presence to ChatProcessor.
 */
package com.belritra.mobile1.framework.Firebase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.belritra.mobile1.activities.ETrackApp;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.framework.chat.ChatProcessor;
import com.belritra.mobile1.model.FirebaseAuthTokenResponse;
import com.belritra.mobile1.services.ContractorService;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class FirebaseConnectionManager {

    private FirebaseAuth.AuthStateListener authStateListener;
    private ValueEventListener connectionStateListener;
    private DatabaseReference databaseRef;
    private boolean isDatabaseRefAvailable = false;
    private boolean isFirebaseAuthenticated = false;
    private FirebaseAuth firebaseAuth;
    private DatabaseReference connectedRef;
    private String userId;

    /**
     * Lock for lazy creation of the instance in getInstance.
     */
    private static final Object synclock = new Object();
    private static FirebaseConnectionManager instance;

    /**
     * Listeners are created before the flag is set, so when the flag is true both listeners and
     * connectedRef exist; on exception some of them may stay null.
     */
    private FirebaseConnectionManager() {
        try {
            // Read once here, so a driver id that changes later is not seen through this field.
            userId = Settings.getInstance().getDriverId();
            databaseRef = FirebaseDatabase.getInstance().getReference();
            firebaseAuth = FirebaseAuth.getInstance();
            connectedRef = databaseRef.child(".info/connected");
            createEventListeners();
            isDatabaseRefAvailable = true;
        } catch (DatabaseException databaseException) {
            Utility.logInfo("ETrack_ChatComponent", "Firebase Exception: " + databaseException.getMessage());
            isDatabaseRefAvailable = false;
        }
    }

    public DatabaseReference databaseRef() {
        return databaseRef;
    }

    /**
     * Creating inside the lock means concurrent first callers all get the same instance and the
     * constructor runs once.
     */
    public static FirebaseConnectionManager getInstance() {
        synchronized (synclock) {
            if (instance == null) {
                instance = new FirebaseConnectionManager();
            }
            return instance;
        }
    }

    /**
     * Does nothing unless logged in. When lookup data is not yet saved, authentication waits for
     * the "lookupdata-complete" broadcast handled below.
     */
    public void start() {
        if (Utility.isLoggedIn()) {
            subscribeEvents();
            ChatProcessor.getInstance().start();
            FirebaseRouteManager.getInstance().start();
            if (Settings.getInstance().isLookupDataSaved()) {
                authenticate();
            }
        }
    }

    private void subscribeEvents() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("app-status-changed");
        intentFilter.addAction("download-start");
        intentFilter.addAction("download-route-stop-complete");
        intentFilter.addAction("download-complete");
        intentFilter.addAction("lookupdata-complete");
        intentFilter.addAction("chat-auth-complete");

        LocalBroadcastManager.getInstance(ETrackApp.getApp()).registerReceiver(broadcastReceiver, intentFilter);
    }

    private void unSubscribeEvents() {
        LocalBroadcastManager.getInstance(ETrackApp.getApp()).unregisterReceiver(broadcastReceiver);
    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // "chat-auth-complete" is in the filter but matches no branch, so it has no effect
            // here.
            if (action.equalsIgnoreCase("download-start")) {
                ChatProcessor.getInstance().onRoutesRefreshStart();
            } else if (action.equalsIgnoreCase("download-route-stop-complete") || action.equalsIgnoreCase("download-complete")) {
                // Sets the flag that FirebaseRouteManager checks when the next
                // "firebase-auth-complete" arrives, so rooms are rebuilt after authentication too.
                Settings.getInstance().setShouldUpdateChatroomsOnAuthenticationComplete(true);
                ChatProcessor.getInstance().onRoutesRefreshComplete();
                FirebaseRouteManager.getInstance().onRouteRefreshComplete();
            } else if (action.equalsIgnoreCase("lookupdata-complete")) {
                authenticate();
            } else if (action.equalsIgnoreCase("app-status-changed")) {
                // The ternary is a negation: the user is reported online only while the app is in
                // the foreground.
                ChatProcessor.getInstance().updateUserStatus (ETrackApp.getApp().isAppInBackground() ? false : true);
            }
        }
    };

    /**
     * Builds the listeners only; they are attached on successful authentication in
     * setConnectionStateListener.
     */
    private void createEventListeners() {
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser authData = firebaseAuth.getCurrentUser();
                // Local variable; this listener never changes the field of the same name, which is
                // set only in onAuthenticationSuccess and dispose.
                boolean isFirebaseAuthenticated = (authData != null);

                // The users entry is rewritten on each signed-in state change unless the session
                // has expired.
                if (isFirebaseAuthenticated && !Settings.getInstance().hasSessionExpired()) {
                    setAuthenticatedUser(authData);
                }

                Utility.logInfo("ETrack_ChatComponent", isFirebaseAuthenticated ? "Firebase Authenticated" : "Firebase UnAuthenticated");
            }
        };

        connectionStateListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The ".info/connected" node holds a Boolean, which is unboxed into the boolean
                // parameter.
                onConnectionStatusChanged((Boolean) dataSnapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        };
    }

    public boolean isDatabaseRefAvailable() {
        return isDatabaseRefAvailable;
    }

    public boolean isfirebaseAuthenticated() {
        return isFirebaseAuthenticated;
    }

    /**
     * The receiver is always unregistered; Firebase listeners, the users entry and the dependent
     * managers are torn down only when the constructor succeeded.
     */
    public void dispose() {
        unSubscribeEvents();
        if (isDatabaseRefAvailable) {
            removeConnectionStateListener();
            removeAuthenticatedUser();
            isFirebaseAuthenticated = false;
            ChatProcessor.getInstance().dispose();
            FirebaseRouteManager.getInstance().dispose();
        }
    }

    /**
     * Removes the users entry keyed by the app auth token, which is the Firebase uid of the chat
     * token the backend issues for the session (the entry setAuthenticatedUser writes).
     */
    private void removeAuthenticatedUser() {
        // The entry is keyed by the stored auth token; when none is stored, nothing is removed.
        String authToken = Settings.getInstance().getAuthToken();
        if (authToken != null) {
            DatabaseReference currentUserRef = databaseRef.child("users").child(authToken);
            currentUserRef.removeValue();
        }
    }

    private void removeConnectionStateListener() {
        firebaseAuth.removeAuthStateListener(authStateListener);
        connectedRef.removeEventListener(connectionStateListener);
    }

    /**
     * The start broadcast always goes out first. A user Firebase still holds skips the token
     * request; otherwise the result arrives later through GetFirebaseAuthTokenTask.
     */
    public void authenticate() {
        sendAutheticationStartBroadcast();
        FirebaseUser authData = FirebaseAuth.getInstance().getCurrentUser();

        if (authData != null) {
            onAuthenticationSuccess (authData);
        } else {
            getFirebaseAuthToken();
        }
    }

    /**
     * Only acts while logged in. The success broadcast is sent before isFirebaseAuthenticated
     * becomes true.
     */
    private void onAuthenticationSuccess(FirebaseUser authData) {
        if (Utility.isLoggedIn()) {
            setConnectionStateListener();
            setAuthenticatedUser(authData);
            Utility.logInfo("ETrack_ChatComponent", "Auth success: " + authData.toString());
            sendAuthenticationBroadcast(true);
            isFirebaseAuthenticated = true;
            ChatProcessor.getInstance().updateUserStatus(ETrackApp.getApp().isAppInBackground() ? false : true);
        }
    }

    private void onConnectionStatusChanged(boolean isConnected) {
        Utility.logInfo("ETrack_ChatComponent", isConnected ? "Firebase connected" : "Firebase disconnected");
        // Example: connected is true but the app is in the background, so the status pushed is
        // offline (false).
        boolean isOnline = isConnected && !ETrackApp.getApp().isAppInBackground();
        ChatProcessor.getInstance().updateUserStatus(isOnline);
    }

    /**
     * Adds listeners on each successful authentication; any earlier registration of the same
     * listener objects is removed first, so each stays registered once.
     */
    private void setConnectionStateListener() {
        removeConnectionStateListener();
        firebaseAuth.addAuthStateListener(authStateListener);
        connectedRef.addValueEventListener(connectionStateListener);
    }

    private void setAuthenticatedUser(FirebaseUser authData) {
        DatabaseReference currentUserRef = databaseRef.child("users").child(authData.getUid());
        currentUserRef.setValue(Settings.getInstance().getDriverId());
    }

    private void sendAuthenticationBroadcast(boolean isSuccess) {
        Intent intent = new Intent("firebase-auth-complete");
        intent.putExtra("success", isSuccess);
        LocalBroadcastManager.getInstance(ETrackApp.getApp()).sendBroadcast(intent);
    }

    private void sendAutheticationStartBroadcast() {
        Intent intent = new Intent("firebase-auth-start");
        LocalBroadcastManager.getInstance(ETrackApp.getApp()).sendBroadcast(intent);
    }

    /**
     * Runs the network token request off the main thread; the answer is handled in onPostExecute.
     */
    private void getFirebaseAuthToken() {
        new GetFirebaseAuthTokenTask().execute();
    }

    /**
     * A null token sends a failed "firebase-auth-complete" at once; otherwise the sign-in result
     * comes through one of the two task listeners.
     */
    private void authenticateFirebase(String token) {
        if (token == null) {
            Utility.logInfo("ETrack_ChatComponent", "Firebase AuthToken not received");
            sendAuthenticationBroadcast(false);
        } else {
            Utility.logInfo("ETrack_ChatComponent", "Auth Token received");
            firebaseAuth.signInWithCustomToken(token)
                    .addOnFailureListener(e -> {
                        Utility.logInfo("ETrack_ChatComponent", "Custom Authentication unsuccessful. Error: " + e.getMessage());
                        sendAuthenticationBroadcast(false);
                    })
                    .addOnSuccessListener((AuthResult authResult) -> {
                        Utility.logInfo("ETrack_ChatComponent", "Custom Authentication successful: ");
                        onAuthenticationSuccess(authResult.getUser());
                    });
        }
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the main thread, so
     * authenticateFirebase and the broadcasts run on the main thread.
     */
    private class GetFirebaseAuthTokenTask extends AsyncTask<Void, Void, FirebaseAuthTokenResponse> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected FirebaseAuthTokenResponse doInBackground(Void... params) {
            // Offline: no token request, which is reported as a failed authentication
            return !Utility.isOnline() ? null : new ContractorService().getFirebaseAuthToken();
        }

        @Override
        protected void onPostExecute(FirebaseAuthTokenResponse result) {
            // A null result and a response with getIsSucceeded false both become a null token,
            // reported as a failed authentication.
            if (result != null && result.getIsSucceeded()) {
                authenticateFirebase(result.chatToken);
            } else {
                authenticateFirebase(null);
            }
        }
    }
}
