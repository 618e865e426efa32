/*
 * Handles the server's reply to a stop exception upload. It broadcasts a local completion intent,
 * then for each token in the response stores the server exception key on the matching local
 * transaction. Transactions that have an image are grouped by image file path, and each path is
 * enqueued once as an image upload carrying all of its exception keys. The status is
 * PartialSuccess while hasQueuedAtTime still reports transactions for request.modelId. The
 * partial-success path rebuilds the request data from those still-queued transactions, and the
 * processed path deletes them.
 */
package com.belritra.mobile1.framework.handler;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.annimon.stream.Stream;
import com.belritra.mobile1.activities.ETrackApp;
import com.belritra.mobile1.model.ExceptionServiceResponse;
import com.belritra.mobile1.model.RequestType;
import com.belritra.mobile1.model.ResponseStatus;
import com.belritra.mobile1.model.data.transactions.StopExceptionTransaction;
import com.belritra.mobile1.model.data.transactions.UploadRequest;
import com.belritra.mobile1.services.ExceptionService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StopExceptionResponseHandler implements IResponseHandler<ExceptionServiceResponse> {

    @Override
    public ResponseStatus handleResponse(UploadRequest request, ExceptionServiceResponse response) throws Exception {
        ExceptionService exceptionService = new ExceptionService();
        HashMap<String, List<Long>> imageExceptions = new HashMap<>();
        // The broadcast is sent before any token is handled and regardless of what the response
        // contains.
        LocalBroadcastManager.getInstance(ETrackApp.getApp()).sendBroadcast(new Intent("pickupnotcomplte-service-complete"));

        for (Map.Entry<Long, Long> iterator : response.exceptionTokens.entrySet()) {
            // Each entry pairs a local token with the server exception key, and setExceptionPKey
            // returns the updated transaction, or null when the row is gone.
            StopExceptionTransaction transaction = StopExceptionTransaction.setExceptionPKey(iterator.getKey(), iterator.getValue());

            if (transaction != null && transaction.hasImage()) {
                String imageFilePath = transaction.getImageFilePath();
                // Grouping by path means two exceptions that share one image file produce a single
                // enqueue with both keys instead of two uploads of the same file.
                if(!imageExceptions.containsKey(imageFilePath))
                    imageExceptions.put(imageFilePath, new ArrayList<>());

                List<Long> exceptionPKeys = imageExceptions.get(imageFilePath);
                exceptionPKeys.add(transaction.exceptionPKey);
            }

        }

        // Images are enqueued only after every token has been applied, so each list already holds
        // the server keys.
        for (Map.Entry<String, List<Long>> iterator :imageExceptions.entrySet()){
            exceptionService.enqueueExceptionImage(iterator.getKey(), iterator.getValue());
        }
        // Whether anything is left is checked after the keys are assigned, so this reflects what
        // the response did not cover.
        return StopExceptionTransaction.hasQueuedAtTime(request.modelId) ? ResponseStatus.PartialSuccess : ResponseStatus.Success;
    }

    @Override
    public boolean canHandle(String requestType) {
        return RequestType.StopException.name().equals(requestType);
    }

    @Override
    public void updateUploadRequestForPartialSuccess(UploadRequest request, ExceptionServiceResponse response) throws Exception {
        List<StopExceptionTransaction> transactions = StopExceptionTransaction.getQueuedAtTime(request.modelId);
        ExceptionService exceptionService = new ExceptionService();
        // The request data is regenerated from the queued transactions rather than filtered from
        // the old JSON.
        request.data = exceptionService.getJSONDataForStopExceptions(transactions).toString();
        request.save();
    }

    @Override
    public void updateTransactionsAfterProcessed(UploadRequest request) throws Exception {
        Stream.of(StopExceptionTransaction.getQueuedAtTime(request.modelId)).forEach(StopExceptionTransaction::deleteAll);
    }

    @Override
    public ExceptionServiceResponse getResponse(String responseText) {
        return new ExceptionServiceResponse(responseText);
    }
}
