/*
 * Re-subscribes the app's messaging topics whenever Firebase issues a new instance token.
 */
package com.belritra.mobile1.framework.fcm;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class ETFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        FcmService.registerTopics();
    }
}
