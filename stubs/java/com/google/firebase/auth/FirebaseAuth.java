// Stand-in for Firebase Authentication's FirebaseAuth, written for this project: signs in locally with the custom
// token the backend hands out (no Firebase server exists here).
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance;

    private volatile FirebaseUser currentUser;
    private final List<AuthStateListener> authStateListeners = new CopyOnWriteArrayList<>();

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * The listener is told the current state at once (on the main looper) and again on every sign-in.
     */
    public void addAuthStateListener(final AuthStateListener listener) {
        authStateListeners.add(listener);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        authStateListeners.remove(listener);
    }

    /**
     * Completes on the main looper. The uid is the "uid" claim when the token is a JWT (a Firebase custom token),
     * otherwise the token string itself; an empty or unreadable token fails.
     */
    public Task<AuthResult> signInWithCustomToken(final String token) {
        final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        post(new Runnable() {
            @Override
            public void run() {
                String uid = uidFrom(token);
                if (uid == null) {
                    source.setException(new Exception("The custom token format is incorrect."));
                    return;
                }
                currentUser = new FirebaseUser(uid);
                for (AuthStateListener listener : authStateListeners) {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
                source.setResult(new AuthResult(currentUser));
            }
        });
        return source.getTask();
    }

    private static String uidFrom(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        String[] parts = token.split("\\.");
        if (parts.length != 3) {
            return token;
        }
        try {
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            return new JSONObject(new String(payload, StandardCharsets.UTF_8)).optString("uid", null);
        } catch (IllegalArgumentException | JSONException e) {
            return null;
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
