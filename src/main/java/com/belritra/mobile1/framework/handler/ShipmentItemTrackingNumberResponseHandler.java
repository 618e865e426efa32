/*
 * Handles the server's reply to an upload of item tracking numbers. The request data is a JSON
 * array of objects, each carrying ItemPKey. handleResponse marks the returned item keys processed
 * and compares counts to choose full or partial success. On partial success the array keeps only
 * the entries whose ItemPKey was not returned and is saved. updateTransactionsAfterProcessed sends
 * every ItemPKey still in the request through the same setProcessed call used for acknowledged
 * items.
 */
package com.belritra.mobile1.framework.handler;

import com.belritra.mobile1.model.ItemServiceResponse;
import com.belritra.mobile1.model.RequestType;
import com.belritra.mobile1.model.ResponseStatus;
import com.belritra.mobile1.model.data.transactions.ItemTrackingNumberTransaction;
import com.belritra.mobile1.model.data.transactions.UploadRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShipmentItemTrackingNumberResponseHandler implements IResponseHandler<ItemServiceResponse> {

    @Override
    public ResponseStatus handleResponse(UploadRequest request, ItemServiceResponse response) throws Exception {
        ItemTrackingNumberTransaction.setProcessed(response.itemPKeys);
        return isUpdateRequired(request, response);
    }

    private ResponseStatus isUpdateRequired(UploadRequest request, ItemServiceResponse exceptionResponse) throws JSONException {
        JSONArray trackingNumberItemPKeys = new JSONArray(request.data);
        // Only sizes are compared: 4 entries and 4 returned keys give Success, while 4 entries and
        // 3 keys give PartialSuccess.
        return trackingNumberItemPKeys.length() == exceptionResponse.itemPKeys.size() ? ResponseStatus.Success : ResponseStatus.PartialSuccess;
    }

    @Override
    public boolean canHandle(String requestType) {
        return RequestType.UpdateItemTrackingNumbers.name().equals(requestType);
    }

    @Override
    public void updateUploadRequestForPartialSuccess(UploadRequest request, ItemServiceResponse response) throws Exception {
        JSONArray trackingNumberItemPKeys = new JSONArray(request.data);
        JSONArray failedTrackingNumberItemPKeys = new JSONArray();
        for (int i = 0; i < trackingNumberItemPKeys.length(); i++) {
            JSONObject jsonObject = trackingNumberItemPKeys.getJSONObject(i);
            // Entries the server acknowledged are dropped, and the rest are carried into the
            // retried request.
            if (!response.itemPKeys.contains(jsonObject.getLong("ItemPKey"))) {
                failedTrackingNumberItemPKeys.put(jsonObject);
            }
        }
        request.data = failedTrackingNumberItemPKeys.toString();
        // Saving here makes the trimmed array the data sent on the next attempt.
        request.save();
    }

    @Override
    public void updateTransactionsAfterProcessed(UploadRequest request) throws Exception {
        JSONArray trackingNumberItemPKeys = new JSONArray(request.data);
        ArrayList<Long> itemPKeys = new ArrayList<>();
        for (int i = 0; i < trackingNumberItemPKeys.length(); i++) {
            itemPKeys.add(trackingNumberItemPKeys.getJSONObject(i).getLong("ItemPKey"));
        }
        // These leftover items end in the same processed state as the ones the server accepted.
        ItemTrackingNumberTransaction.setProcessed(itemPKeys);
    }

    @Override
    public ItemServiceResponse getResponse(String responseText) {
        return new ItemServiceResponse(responseText);
    }
}
