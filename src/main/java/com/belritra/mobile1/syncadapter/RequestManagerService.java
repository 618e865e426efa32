package com.belritra.mobile1.syncadapter;

import android.app.IntentService;
import android.content.Intent;

/**
 * Started by AlarmReceiver: drains the upload queue with RequestManager on the service's worker
 * thread, since RequestManager sends its requests on the calling thread.
 */
public class RequestManagerService extends IntentService {

    public RequestManagerService() {
        super("RequestManagerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        RequestManager.getInstance().start();
    }
}
