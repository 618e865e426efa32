// Stand-in for Firebase Cloud Messaging's FirebaseMessaging, written for this project: keeps (and logs) the topics
// the current instance token is subscribed to. A new token starts with none, as with Firebase.
package com.google.firebase.messaging;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static final String TAG = "FirebaseMessaging";

    private static FirebaseMessaging instance;

    private final Set<String> topics = new LinkedHashSet<>();
    private String topicsToken;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public synchronized void subscribeToTopic(String topic) {
        useCurrentToken();
        topics.add(topic);
        Log.i(TAG, "Subscribed to topic " + topic + ", topics: " + topics);
    }

    public synchronized void unsubscribeFromTopic(String topic) {
        useCurrentToken();
        topics.remove(topic);
        Log.i(TAG, "Unsubscribed from topic " + topic + ", topics: " + topics);
    }

    private void useCurrentToken() {
        String token = FirebaseInstanceId.getInstance().getToken();
        if (!token.equals(topicsToken)) {
            topics.clear();
            topicsToken = token;
        }
    }
}
