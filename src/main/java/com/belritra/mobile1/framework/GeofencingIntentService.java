/*
 * Receives the geofence transitions that GeofenceManager's PendingIntent delivers and resolves
 * each triggering fence's request id to a stop through RouteStore. Enters and exits are recorded
 * through StopService. An enter also raises an arrival notification when the stop can still be
 * arrived at. An exit clears it through NotificationCenter, or, when no stop matches, records the
 * exit by request id alone. Dwell events are only logged, and errored events are logged and
 * dropped. As an IntentService, it handles each intent on a worker thread, one at a time.
 */
package com.belritra.mobile1.framework;

import android.app.IntentService;
import android.content.Intent;

import com.belritra.mobile1.model.GeofenceNotificationViewModel;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.services.StopService;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

import static com.belritra.mobile1.framework.Utility.logError;
import static com.belritra.mobile1.framework.Utility.logInfo;

/**
 * Handles geofence transition events.
 */
public class GeofencingIntentService extends IntentService {

    private static final String TAG = "ETrack_Geofence";

    public GeofencingIntentService() {
        // The name given to the IntentService worker thread.
        super("GeofencingIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // An errored event carries no usable transition or fences, so handling stops after
        // logging.
        if (geofencingEvent.hasError()) {
            logError(TAG, "Error occurred in handling geofence event : "
                    + GeofenceStatusCodes.getStatusCodeString(geofencingEvent.getErrorCode()));
            return;
        }
        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // Transitions other than the three below are ignored.
        switch (geofenceTransition) {

            case Geofence.GEOFENCE_TRANSITION_ENTER:
                handleGeofenceEnterEvent(geofencingEvent);
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                handleGeofenceExitEvent(geofencingEvent);
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                handleGeofenceDwellEvent(geofencingEvent);
                break;
        }
    }

    private void handleGeofenceDwellEvent(GeofencingEvent geofencingEvent) {
        // Dwell changes no stop state; GeofenceManager's fences fire it after five seconds inside.
        logGeofenceEvent(geofencingEvent);
    }

    //region Handle Geofence Entered
    private void saveGeofenceEnteredTime(IStop stop) {
        new StopService().geofenceEntered(stop);
    }

    private void handleGeofenceEnterEvent(GeofencingEvent geofencingEvent) {
        Analytic.setData("BackgroundAction", "GeofenceEntered", "GeofenceIntentService", null);
        logGeofenceEvent(geofencingEvent);

        List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
        for (Geofence triggeredGeofence : triggeringGeofences) {
            // Fences whose request id no longer maps to a stop are skipped on entry, and no
            // entered time is saved for them.
            IStop stop = getStopByGeofenceRequestId(triggeredGeofence);
            if (stop == null) continue;

            // The entered time is saved for every matched stop, even when canArrive is false and
            // no notification follows.
            saveGeofenceEnteredTime(stop);
            if (stop.canArrive()) {
                NotificationCenter.getInstance().handleGeofenceEntry(new GeofenceNotificationViewModel(stop), stop);
            }
        }
    }
    //endregion

    private void handleGeofenceExitEvent(GeofencingEvent geofencingEvent) {
        Analytic.setData("BackgroundAction", "GeofenceExited", "GeofenceIntentService", null);
        logGeofenceEvent(geofencingEvent);

        List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
        for (Geofence geofence : triggeringGeofences) {
            saveGeofenceExitedTime(geofence);
        }
    }

    private void saveGeofenceExitedTime(Geofence geofence) {
        IStop stop = getStopByGeofenceRequestId(geofence);
        if (stop != null) {
            new StopService().geofenceExited(stop);
            NotificationCenter.getInstance().geofenceExited(stop);
        } else {
            // No stop matches the request id, so the exit is recorded by the id alone.
            new StopService().geofenceExitedAfterRefresh(geofence.getRequestId());
        }
    }

    // region Geofence stuff
    private IStop getStopByGeofenceRequestId(Geofence geofence) {
        // The request id is the Geofencable URI string that GeofenceManager set on the fence.
        return RouteStore.getInstance().getStopByGeofenceRequestId(geofence.getRequestId());
    }

    private boolean isAnyStopArrivedInSameRoute(IStop stop) {
        return AppCache.getInstance().isDriverArrivedOnAnyStopOfTheRoute(stop.getRoutePKey());
    }

    private void logGeofenceEvent(GeofencingEvent geofencingEvent) {
        List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
        // Stays null only for transitions other than enter, exit and dwell, which the three
        // handlers never pass.
        String txt = null;
        switch (geofencingEvent.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                txt = "Entering";
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                txt = "Exiting ";
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                txt = "Dwelling in";
                break;
        }
        for (Geofence triggeredGeofence : triggeringGeofences) {
            IStop stop = getStopByGeofenceRequestId(triggeredGeofence);
            // Fences without a matching stop are not logged.
            if (stop == null) continue;
            logInfo(TAG, txt + " Geofence for stop " + stop.getCSVPKeys() + " -- " + stop.getCSVShipmentNumbers());
        }
    }

    // endregion


}
