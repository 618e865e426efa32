/*
 * Reconciles the server's reply to a stop geofence transition upload. handleResponse loads the
 * queued transactions for the request's modelId that match the acknowledged stop keys, marks them
 * processed when one of them is an actual exit, and returns Success whatever the response holds.
 * updateUploadRequestForPartialSuccess trims the request's JSON array to the objects whose
 * StopPKey the server did not return, then saves it. updateTransactionsAfterProcessed marks every
 * transaction still queued for the modelId processed.
 */
package com.belritra.mobile1.framework.handler;

import com.belritra.mobile1.model.RequestType;
import com.belritra.mobile1.model.ResponseStatus;
import com.belritra.mobile1.model.StopServiceResponse;
import com.belritra.mobile1.model.data.transactions.StopGeofenceTransitionsTransaction;
import com.belritra.mobile1.model.data.transactions.UploadRequest;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StopGeofenceTransitionResponseHandler implements IResponseHandler<StopServiceResponse> {

    @Override
    public ResponseStatus handleResponse(UploadRequest request, StopServiceResponse response) throws Exception {
        // Matching is narrowed by both the request's modelId and the returned stop keys, so
        // transactions for unacknowledged stops are left queued.
        List<StopGeofenceTransitionsTransaction> transactions = StopGeofenceTransitionsTransaction.getQueuedFor(request.modelId, response.stopPKeys);

        for (StopGeofenceTransitionsTransaction transaction : transactions) {
            if (transaction.isActualExit) {
                StopGeofenceTransitionsTransaction.markProcessed(transactions);
            }
        }

        return ResponseStatus.Success;
    }

    @Override
    public void updateUploadRequestForPartialSuccess(UploadRequest request, StopServiceResponse response) throws Exception {
        JSONArray requestData = new JSONArray(request.data);
        JSONArray modifiedRequestData = new JSONArray();

        // Each object is kept whole when its StopPKey is absent: sending stops 5 and 6 with 6
        // returned leaves only the object for 5.
        for(int i=0; i < requestData.length(); i++) {
            JSONObject requestObject = requestData.getJSONObject(i);
            Long stopPKey = requestObject.getLong("StopPKey");
            if(!response.stopPKeys.contains(stopPKey)) {
                modifiedRequestData.put(requestObject);
            }
        }

        request.data = modifiedRequestData.toString();
        request.save();
    }

    @Override
    public void updateTransactionsAfterProcessed(UploadRequest request) throws Exception {
        // This overload takes no key filter, so everything still queued for the modelId is marked.
        List<StopGeofenceTransitionsTransaction> transactions = StopGeofenceTransitionsTransaction.getQueuedFor(request.modelId);
        StopGeofenceTransitionsTransaction.markProcessed(transactions);
    }

    @Override
    public boolean canHandle(String handlerType) {
        return RequestType.StopGeofenceTransition.name().equals(handlerType);
    }

    @Override
    public StopServiceResponse getResponse(String responseText) {
        return new StopServiceResponse(responseText);
    }
}
