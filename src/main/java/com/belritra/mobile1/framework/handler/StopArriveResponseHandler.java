/*
 * Handles the reply to an upload of stop arrivals. request.modelId links the request to the
 * StopStatusTransaction rows queued with status Arrived. handleResponse marks the rows for the
 * returned stop keys processed. It then reports partial success if any Arrived rows for that
 * modelId are still queued. On partial success the request's JSON array keeps only the stops the
 * server did not return, and updateTransactionsAfterProcessed marks every remaining queued Arrived
 * row processed.
 */
package com.belritra.mobile1.framework.handler;

import com.belritra.mobile1.model.RequestType;
import com.belritra.mobile1.model.ResponseStatus;
import com.belritra.mobile1.model.StopServiceResponse;
import com.belritra.mobile1.model.StopStatus;
import com.belritra.mobile1.model.data.transactions.StopStatusTransaction;
import com.belritra.mobile1.model.data.transactions.UploadRequest;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StopArriveResponseHandler implements IResponseHandler<StopServiceResponse> {

    @Override
    public ResponseStatus handleResponse(UploadRequest request, StopServiceResponse response) throws Exception {
        List<StopStatusTransaction> transactions = StopStatusTransaction.getQueuedFor(request.modelId, StopStatus.Arrived, response.stopPKeys);
        // markProcessed is skipped when none of the returned stops matched a queued row.
        if (transactions.size() > 0) {
            StopStatusTransaction.markProcessed(transactions);
        }

        // The status is read back from the database rather than from counts: with 3 rows queued
        // and 2 stops returned, one row stays queued and the result is PartialSuccess.
        return StopStatusTransaction.getQueuedFor(request.modelId, StopStatus.Arrived).size() > 0 ?
                ResponseStatus.PartialSuccess : ResponseStatus.Success;
    }

    @Override
    public boolean canHandle(String handlerType) {
        return RequestType.StopArrive.name().equals(handlerType);
    }

    @Override
    public void updateUploadRequestForPartialSuccess(UploadRequest request, StopServiceResponse response) throws Exception {
        JSONArray requestData = new JSONArray(request.data);
        JSONArray modifiedRequestData = new JSONArray();

        for (int i = 0; i < requestData.length(); i++) {
            JSONObject requestObject = requestData.getJSONObject(i);
            Long stopPKey = requestObject.getLong("StopPKey");
            // A stop absent from the response stays in the request so it is sent again.
            if (!response.stopPKeys.contains(stopPKey)) {
                modifiedRequestData.put(requestObject);
            }
        }

        request.data = modifiedRequestData.toString();
        request.save();
    }

    @Override
    public void updateTransactionsAfterProcessed(UploadRequest request) throws Exception {
        // get all transactions queued at the time
        List<StopStatusTransaction> transactions = StopStatusTransaction.getQueuedFor(request.modelId, StopStatus.Arrived);
        StopStatusTransaction.markProcessed(transactions);
    }

    @Override
    public StopServiceResponse getResponse(String responseText) {
        return new StopServiceResponse(responseText);
    }
}
