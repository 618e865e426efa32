/*
 * Manages three Firebase topic subscriptions: a shared "android" topic, one named by the driver id
 * from Settings, and one named by the app's version name. Registering is skipped until the user is
 * logged in and a token exists, while unregistering has no such check. Both methods touch the same
 * three topics, so they undo each other.
 */
package com.belritra.mobile1.framework.fcm;

import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.SystemInformation;
import com.belritra.mobile1.framework.Utility;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

public class FcmService {

    /**
     * Used to register the required topics.
     */
    public static void registerTopics() {

        // A call skipped here is tried again from onTokenRefresh whenever Firebase issues a new
        // token.
        if (!Utility.isLoggedIn() || FirebaseInstanceId.getInstance().getToken() == null)
            return;

        FirebaseMessaging fcm = FirebaseMessaging.getInstance();
        fcm.subscribeToTopic("android");
        fcm.subscribeToTopic(Settings.getInstance().getDriverId());
        fcm.subscribeToTopic(SystemInformation.getApplicationVersionName());
    }

    /**
     * Used to unregister the topics.
     */
    public static void unregisterTopics() {
        FirebaseMessaging fcm = FirebaseMessaging.getInstance();
        fcm.unsubscribeFromTopic("android");
        fcm.unsubscribeFromTopic(Settings.getInstance().getDriverId());
        fcm.unsubscribeFromTopic(SystemInformation.getApplicationVersionName());
    }
}
