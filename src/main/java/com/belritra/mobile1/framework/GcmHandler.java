package com.belritra.mobile1.framework;

import com.belritra.mobile1.framework.fcm.FcmService;
import com.belritra.mobile1.model.RequestType;
import com.belritra.mobile1.model.data.transactions.UploadRequest;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push registration: subscribes to the FCM topics and tells the backend this device's push token
 * through a queued Gcm upload to SubscribeNotification.
 */
public class GcmHandler {

    /**
     * Does nothing more than the topic subscription until a user is logged in and a token exists;
     * a Gcm request still queued is replaced, so at most one is pending.
     */
    public static void registerOnGcm() {
        FcmService.registerTopics();

        String token = FirebaseInstanceId.getInstance().getToken();
        if (!Utility.isLoggedIn() || token == null) {
            return;
        }

        String driverId = Settings.getInstance().getDriverId();
        try {
            JSONObject data = new JSONObject()
                    .put("DriverId", driverId)
                    .put("RegistrationId", token)
                    .put("DeviceType", Constants.DeviceType);
            UploadRequest.deleteRequest(RequestType.Gcm);
            UploadRequest.buildFor(RequestType.Gcm).post().withData(data.toString())
                    .toUrl(String.format(Constants.Service.SubscribeNotification, driverId))
                    .andPriorityLow().enqueue();
            Utility.logInfo(Constants.LogTag.GCM, "Push registration queued for driver " + driverId);
        } catch (JSONException e) {
            Utility.logError(Constants.LogTag.GCM, e.toString());
        }
    }
}
