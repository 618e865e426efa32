/*
 * Starts RequestManagerService each time a broadcast reaches this receiver; the incoming intent's
 * action and extras are not passed on.
 */
package com.belritra.mobile1.syncadapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, RequestManagerService.class);
        context.startService(serviceIntent);
    }

}
