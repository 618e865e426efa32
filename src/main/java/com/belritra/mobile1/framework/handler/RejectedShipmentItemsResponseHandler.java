/*
 * Applies the reply to a RejectedShipmentItems upload. The payload is a JSON array of stops, each
 * with an Items array whose entries carry a string Token. The handler enqueues condition images
 * for the returned exception tokens, marks the returned conditions processed and flags a route for
 * refresh. It then compares the number of returned tokens with the number of items sent to choose
 * Success or PartialSuccess. On partial success the payload is rewritten to keep only items whose
 * token was not returned.
 */
package com.belritra.mobile1.framework.handler;

import com.belritra.mobile1.R;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.ExceptionServiceResponse;
import com.belritra.mobile1.model.RequestType;
import com.belritra.mobile1.model.ResponseStatus;
import com.belritra.mobile1.model.data.Route;
import com.belritra.mobile1.model.data.transactions.ShipmentItemConditionTransaction;
import com.belritra.mobile1.model.data.transactions.UploadRequest;
import com.belritra.mobile1.services.ExceptionService;

import org.json.JSONArray;

public class RejectedShipmentItemsResponseHandler implements IResponseHandler<ExceptionServiceResponse> {

    /**
     * JSON keys read from and written to the stop payload in request.data.
     */
    public static final String TOKEN = "Token";
    public static final String ITEMS = "Items";
    public static final String STOP_P_KEY = "StopPKey";

    @Override
    public ResponseStatus handleResponse(UploadRequest request, ExceptionServiceResponse response) throws Exception {
        new ExceptionService().enqueueItemConditionImageFor(response.exceptionTokens);
        ShipmentItemConditionTransaction.setAsProcessed(response.getModelIds());
        // The request's modelId is passed as the route identifier for the refresh flag.
        Route.setRefreshRequired(request.modelId, R.string.refresh_route_message);
        return isUpdateRequired(request, response);
    }

    /**
     * Sums item counts over all stops in the sent payload; an equal token count gives Success. For
     * example, stops with 2 and 3 items and 5 returned tokens give Success, while 4 tokens give
     * PartialSuccess. Only the counts are compared, not which tokens came back.
     */
    private ResponseStatus isUpdateRequired(UploadRequest request, ExceptionServiceResponse serviceResponse) throws Exception {
        int conditionCount = 0;
        JSONArray stopDataArray = new JSONArray(request.data);

        for(int i=0; i<stopDataArray.length(); i++) {
            JSONArray conditionArray = stopDataArray.getJSONObject(i).getJSONArray(ITEMS);
            conditionCount += conditionArray.length();
        }
        return serviceResponse.exceptionTokens.size() == conditionCount ? ResponseStatus.Success : ResponseStatus.PartialSuccess;
    }

    @Override
    public boolean canHandle(String handlerType) {
        return RequestType.RejectedShipmentItems.name().equals(handlerType);
    }

    @Override
    public void updateUploadRequestForPartialSuccess(UploadRequest request, ExceptionServiceResponse response) throws Exception {
        org.json.simple.JSONArray rejectedItemJson = new org.json.simple.JSONArray();
        JSONArray stopDataArray = new JSONArray(request.data);
        for(int i=0; i<stopDataArray.length(); i++) {
            org.json.simple.JSONArray updatedRejectedItemsInSingleStop = new org.json.simple.JSONArray();
            JSONArray returnedItems = stopDataArray.getJSONObject(i).getJSONArray(ITEMS);
            for(int j=0; j<returnedItems.length(); j++) {

                // Token is stored as a string in the payload but looked up as a long key in
                // exceptionTokens.
                long token = Long.valueOf(returnedItems.getJSONObject(j).getString(TOKEN));
                if(!response.exceptionTokens.containsKey(token)) {
                    // Unacknowledged items are logged and collected; only these are kept
                    // in the stop object below.
                    updatedRejectedItemsInSingleStop.add(returnedItems.getJSONObject(j));
                    Utility.logInfo("ETrack_StopLifecycle", String.format("Updating returns for %d at stop %d", token, stopDataArray.getJSONObject(i).getLong(STOP_P_KEY)));
                }
            }
            // The original stop object is kept with all its other fields, and only Items is
            // replaced. Stops with nothing left are dropped.
            if(updatedRejectedItemsInSingleStop.size() > 0) {
                stopDataArray.getJSONObject(i).put(ITEMS, new JSONArray(updatedRejectedItemsInSingleStop.toString()));
                rejectedItemJson.add(stopDataArray.getJSONObject(i));
            }
        }
        request.data = rejectedItemJson.toString();
        request.save();
    }

    @Override
    public void updateTransactionsAfterProcessed(UploadRequest request) throws Exception {
        // Marks every Token in the current payload processed, so after a partial-success rewrite
        // only the remaining items are affected.
        JSONArray stopDataArray = new JSONArray(request.data);
        for(int i=0; i<stopDataArray.length(); i++) {
            JSONArray returnedItems = stopDataArray.getJSONObject(i).getJSONArray(ITEMS);
            for(int j=0; j<returnedItems.length(); j++) {
                long conditionId = Long.valueOf(returnedItems.getJSONObject(j).getString(TOKEN));
                ShipmentItemConditionTransaction.setProcessed(conditionId);
            }
        }
    }

    @Override
    public ExceptionServiceResponse getResponse(String responseText) {
        return new ExceptionServiceResponse(responseText);
    }

}
