/*
 * Handles the reply to an upload of stop completions. The queued Completed StopStatusTransaction
 * rows under request.modelId are marked processed for the stop keys the server returned. Completed
 * shipment transactions for those keys are marked processed too. The result is partial while any
 * Completed rows stay queued. On partial success the request keeps the unreturned stops and marks
 * their completed shipments failed, and updateTransactionsAfterProcessed marks the remaining
 * queued status rows processed without touching shipments.
 */
package com.belritra.mobile1.framework.handler;

import com.belritra.mobile1.model.RequestType;
import com.belritra.mobile1.model.ResponseStatus;
import com.belritra.mobile1.model.StopServiceResponse;
import com.belritra.mobile1.model.StopStatus;
import com.belritra.mobile1.model.data.transactions.CompletedShipmentTransaction;
import com.belritra.mobile1.model.data.transactions.StopStatusTransaction;
import com.belritra.mobile1.model.data.transactions.UploadRequest;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StopCompleteResponseHandler implements IResponseHandler<StopServiceResponse> {

    @Override
    public ResponseStatus handleResponse(UploadRequest request, StopServiceResponse response) throws Exception {
        List<StopStatusTransaction> transactions = StopStatusTransaction.getQueuedFor(request.modelId, StopStatus.Completed, response.stopPKeys);
        // Shipments are marked processed only when at least one queued row matched, and then for
        // every returned stop key.
        if (transactions.size() > 0) {
            StopStatusTransaction.markProcessed(transactions);
            CompletedShipmentTransaction.markProcessed(response.stopPKeys);
        }

        // With 3 rows queued and 2 stops returned, one row remains queued and the result is
        // PartialSuccess.
        return StopStatusTransaction.getQueuedFor(request.modelId, StopStatus.Completed).size() > 0 ?
                ResponseStatus.PartialSuccess : ResponseStatus.Success;
    }

    @Override
    public boolean canHandle(String handlerType) {
        return RequestType.StopComplete.name().equals(handlerType);
    }

    @Override
    public void updateUploadRequestForPartialSuccess(UploadRequest request, StopServiceResponse response) throws Exception {
        JSONArray requestData = new JSONArray(request.data);
        JSONArray modifiedRequestData = new JSONArray();

        for (int i = 0; i < requestData.length(); i++) {
            JSONObject requestObject = requestData.getJSONObject(i);
            Long stopPKey = requestObject.getLong("StopPKey");
            if (!response.stopPKeys.contains(stopPKey)) {
                // An unacknowledged stop is kept for retry, and its completed shipments are marked
                // failed at once.
                modifiedRequestData.put(requestObject);
                CompletedShipmentTransaction.markFailed(stopPKey);
            }
        }

        request.data = modifiedRequestData.toString();
        request.save();
    }

    @Override
    public void updateTransactionsAfterProcessed(UploadRequest request) throws Exception {
        // get all transactions queued at the time
        List<StopStatusTransaction> transactions = StopStatusTransaction.getQueuedFor(request.modelId, StopStatus.Completed);
        // Only status rows are touched here; completed shipment transactions keep whatever state
        // was set earlier.
        StopStatusTransaction.markProcessed(transactions);

    }

    @Override
    public StopServiceResponse getResponse(String responseText) {
        return new StopServiceResponse(responseText);
    }
}
