/*
 * Builds contractor requests addressed by the driver id from Settings. One queues the stored
 * contractor signature image, encoded as PNG, for a later upload. The other posts the saved auth
 * token straight away and returns a parsed chat-authentication token response.
 */
package com.belritra.mobile1.services;

import android.graphics.Bitmap;

import com.belritra.mobile1.framework.RestHelper;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.framework.WebResponse;
import com.belritra.mobile1.model.FirebaseAuthTokenResponse;
import com.belritra.mobile1.model.RequestType;
import com.belritra.mobile1.model.data.transactions.UploadRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ContractorService {

    /**
     * Reads the signature image from its fixed storage path and queues a POST to
     * contractor/{driverId}/signature at the highest priority. The upload itself runs later from
     * the queue, so this method returns once the request is queued.
     */
    public void enqueueContractorSignature() {

        JSONObject data = null;
        try {
            data = new JSONObject()
                    .put("AddedOn", Utility.getCurrentTimestamp())
                    .put("ImageData", ImageService.convertImage(Utility.Storage.getContractorSignatureImageFilePath(), Bitmap.CompressFormat.PNG));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String driverId = Settings.getInstance().getDriverId();
        UploadRequest.buildFor(RequestType.ContractorSignature).post()
                .toUrl(String.format("contractor/%s/signature", driverId)).withData(data.toString())
                .andPriorityHighest()
                .enqueue();

        Utility.logInfo("ETrack_StopLifecycle", String.format("Queued contractor signature for %s", driverId));
    }

    /**
     * Returns a failed response without any network call when the request body cannot be built.
     * Otherwise it posts to contractor/{driverId}/authenticateForChat and parses the raw response
     * text into the result.
     */
    public FirebaseAuthTokenResponse getFirebaseAuthToken() {

        FirebaseAuthTokenResponse firebaseAuthTokenResponse;
        JSONObject jsonObject =  new JSONObject();
        try {
            jsonObject.put("AuthToken", Settings.getInstance().getAuthToken());
            jsonObject.put("UseNewSDK", true);
        } catch (JSONException e) {
            e.printStackTrace();
            firebaseAuthTokenResponse = new FirebaseAuthTokenResponse();
            firebaseAuthTokenResponse.failed("Unable to form correct request");
            return firebaseAuthTokenResponse;
        }
        // The timeout argument is 30 * 1000 = 30000. The body is the JSON object's string form,
        // and it carries the auth token plus the UseNewSDK flag.
        WebResponse response = new RestHelper().setTimeOut(30 * 1000).Post(String.format("contractor/%s/authenticateForChat",Settings.getInstance().getDriverId()), String.valueOf(jsonObject));
        firebaseAuthTokenResponse = new FirebaseAuthTokenResponse(response.responseText);
        return firebaseAuthTokenResponse;
    }
}
