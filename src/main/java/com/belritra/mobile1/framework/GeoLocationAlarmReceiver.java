package com.belritra.mobile1.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belritra.mobile1.services.GeoLocationService;

/**
 * Receives GeoLocationService's repeating alarm and starts the service again, so location tracking
 * resumes if the service was stopped; a running service only gets another start command.
 */
public class GeoLocationAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, GeoLocationService.class));
    }
}
