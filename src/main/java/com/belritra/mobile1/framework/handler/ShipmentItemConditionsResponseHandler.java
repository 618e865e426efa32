/*
 * Handles the server's reply to an upload of shipment item conditions. The request data is a JSON
 * array of condition objects, each carrying a numeric Token as a string. handleResponse queues
 * condition images for the keys the server returned and marks the matching transactions processed.
 * It then reports success or partial success by comparing counts. On partial success the request
 * is cut down to the conditions that were not acknowledged and saved, and
 * updateTransactionsAfterProcessed deletes the transactions for every Token left in it.
 */
package com.belritra.mobile1.framework.handler;

import com.belritra.mobile1.model.RequestType;
import com.belritra.mobile1.model.ResponseStatus;
import com.belritra.mobile1.model.ShipmentItemConditionServiceResponse;
import com.belritra.mobile1.model.data.transactions.ShipmentItemConditionTransaction;
import com.belritra.mobile1.model.data.transactions.UploadRequest;
import com.belritra.mobile1.services.ExceptionService;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShipmentItemConditionsResponseHandler implements IResponseHandler<ShipmentItemConditionServiceResponse> {

    @Override
    public ResponseStatus handleResponse(UploadRequest request, ShipmentItemConditionServiceResponse response) throws Exception {
        // Image work is queued only for the condition keys the server sent back, not for every
        // condition in the request.
        new ExceptionService().enqueueItemConditionImageFor(response.conditionPKeys);
        ShipmentItemConditionTransaction.setAsProcessed(response.getModelIds());
        return isUpdateRequired(request, response);
    }

    private ResponseStatus isUpdateRequired(UploadRequest request, ShipmentItemConditionServiceResponse serviceResponse) throws JSONException {
        JSONArray conditionPKeysArray = new JSONArray(request.data);
        // Only counts are compared, not which keys came back: 3 conditions sent and 2 keys
        // returned gives PartialSuccess, and 3 returned gives Success.
        return conditionPKeysArray.length() == serviceResponse.conditionPKeys.size() ? ResponseStatus.Success : ResponseStatus.PartialSuccess;
    }

    @Override
    public boolean canHandle(String handlerType) {
        return RequestType.ShipmentItemConditions.name().equals(handlerType);
    }

    @Override
    public void updateUploadRequestForPartialSuccess(UploadRequest request, ShipmentItemConditionServiceResponse response) throws Exception {
        Set<Long> modelIds = response.getModelIds();

        JSONArray jsonRequest = new JSONArray(request.data);
        org.json.simple.JSONArray failedConditionPKeys = new org.json.simple.JSONArray();

        for (int i = 0; i < jsonRequest.length(); i++) {
            JSONObject conditionObject = jsonRequest.getJSONObject(i);
            // The Token string is parsed to a long before the lookup, so a non-numeric Token
            // throws NumberFormatException and aborts the trim.
            if (!modelIds.contains(Long.parseLong(conditionObject.getString("Token")))) {
                failedConditionPKeys.add(conditionObject);
            }
        }
        // When every condition was acknowledged this becomes an empty array, and the saved request
        // carries nothing to retry.
        request.data = failedConditionPKeys.toString();
        request.save();
    }

    @Override
    public void updateTransactionsAfterProcessed(UploadRequest request) throws Exception {
        JSONArray jsonRequest = new JSONArray(request.data);
        for (int i = 0; i < jsonRequest.length(); i++) {
            // One deleteAll call is made per Token still in the request data.
            ShipmentItemConditionTransaction.deleteAll(Long.parseLong(jsonRequest.getJSONObject(i).getString("Token")));
        }
    }

    @Override
    public ShipmentItemConditionServiceResponse getResponse(String responseText) {
        return new ShipmentItemConditionServiceResponse(responseText);
    }
}
