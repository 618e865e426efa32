/*
 * Reconciles the server's reply to a stop ETA update upload with the local ETA transactions.
 * handleResponse marks the acknowledged stop keys processed for the request's modelId, then
 * returns Success only when the number of returned keys equals the number of entries sent. On
 * partial success, the stored request is trimmed to the entries whose StopPKey was not returned
 * and saved. updateTransactionsAfterProcessed marks all stop keys still in the request data
 * processed through setProcessed, which takes no modelId.
 */
package com.belritra.mobile1.framework.handler;

import com.belritra.mobile1.model.RequestType;
import com.belritra.mobile1.model.ResponseStatus;
import com.belritra.mobile1.model.StopEtaUpdateServiceResponse;
import com.belritra.mobile1.model.data.transactions.StopEtaTransaction;
import com.belritra.mobile1.model.data.transactions.UploadRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StopEtaUpdateResponseHandler implements IResponseHandler<StopEtaUpdateServiceResponse> {

    @Override
    public ResponseStatus handleResponse(UploadRequest request, StopEtaUpdateServiceResponse response) throws Exception {
        // The modelId goes along with the keys, so processing is limited to this request's
        // transactions.
        StopEtaTransaction.setTransactionsProcessed(response.stopPKeys, request.modelId);
        return isUpdateRequired(request, response);
    }

    private ResponseStatus isUpdateRequired(UploadRequest request, StopEtaUpdateServiceResponse stopEtaUpdateServiceResponse) throws JSONException {
        JSONArray updateEtaData =  new JSONArray(request.data);
        // Only sizes are compared: 4 entries sent with 4 keys back is Success, and 4 sent with 3
        // back is PartialSuccess.
        return (stopEtaUpdateServiceResponse.stopPKeys.size() == updateEtaData.length()) ? ResponseStatus.Success : ResponseStatus.PartialSuccess;
    }

    @Override
    public boolean canHandle(String requestType) {
        return RequestType.StopEtaUpdate.name().equals(requestType);
    }

    @Override
    public void updateUploadRequestForPartialSuccess(UploadRequest request, StopEtaUpdateServiceResponse response) throws Exception {
        JSONArray requestedUpdateEtaData = new JSONArray(request.data);
        JSONArray failedUpdateEtaData = new JSONArray();

        // Each entry is kept whole when its StopPKey is missing from the response, so the retry
        // resends the same ETA objects.
        for(int i = 0;i < requestedUpdateEtaData.length();i++){
            JSONObject updateEta = requestedUpdateEtaData.getJSONObject(i);
            if(!response.stopPKeys.contains(updateEta.getLong("StopPKey")))
                failedUpdateEtaData.put(updateEta);
        }

        // Unlike the pre-call handler, this saves even when every key was acknowledged, which
        // leaves an empty array.
        request.data = failedUpdateEtaData.toString();
        request.save();
    }

    @Override
    public void updateTransactionsAfterProcessed(UploadRequest request) throws Exception {
        // Request data must still be a JSON array of objects with a StopPKey field, the same shape
        // that the partial-success rewrite keeps.
        JSONArray stopPKeyArray = new JSONArray(request.data);
        ArrayList<Long> stopPKeys = new ArrayList<>();

        for (int i=0;i<stopPKeyArray.length();i++){
            stopPKeys.add(stopPKeyArray.getJSONObject(i).getLong("StopPKey"));
        }
        StopEtaTransaction.setProcessed(stopPKeys);
    }

    @Override
    public StopEtaUpdateServiceResponse getResponse(String responseText) {
        return new StopEtaUpdateServiceResponse(responseText);
    }
}
