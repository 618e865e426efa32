/*
 * Applies the server's reply to an ItemScan upload. Items whose keys came back are marked
 * processed. If any item is still queued for the request's modelId the result is PartialSuccess,
 * and updateUploadRequestForPartialSuccess rewrites the request's JSON payload to hold only
 * unacknowledged items for a resend. updateTransactionsAfterProcessed marks everything under the
 * modelId as processed.
 */
package com.belritra.mobile1.framework.handler;

import com.belritra.mobile1.model.ItemServiceResponse;
import com.belritra.mobile1.model.RequestType;
import com.belritra.mobile1.model.ResponseStatus;
import com.belritra.mobile1.model.data.transactions.StopItemTransaction;
import com.belritra.mobile1.model.data.transactions.UploadRequest;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemScanResponseHandler implements IResponseHandler<ItemServiceResponse> {

    @Override
    public ResponseStatus handleResponse(UploadRequest request, ItemServiceResponse response) throws Exception {
        StopItemTransaction.setAsProcessed(response.itemPKeys, request.modelId);

        List<StopItemTransaction> transactions = StopItemTransaction.getQueuedFor(request.modelId);
        // An empty queued list after marking means every item was acknowledged.
        return transactions.size() == 0 ? ResponseStatus.Success : ResponseStatus.PartialSuccess;
    }

    @Override
    public boolean canHandle(String handlerType) {
        return RequestType.ItemScan.name().equals(handlerType);
    }

    @Override
    public void updateUploadRequestForPartialSuccess(UploadRequest request, ItemServiceResponse response) throws Exception {
        JSONArray newStopsArray = new JSONArray();
        JSONArray stopsJson = new JSONArray(request.data);
        for(int i=0; i<stopsJson.length(); i++) {
            JSONArray newItemsArray = new JSONArray();
            JSONObject stopJsonObject = stopsJson.getJSONObject(i);
            JSONArray itemsArray = stopJsonObject.getJSONArray("Items");
            // Items whose ItemPKey appears in the reply's itemPKeys were accepted and are dropped
            // from the payload.
            for(int j=0; j<itemsArray.length(); j++) {
                JSONObject itemsJsonObject = itemsArray.getJSONObject(j);
                if(!response.itemPKeys.contains(itemsJsonObject.getLong("ItemPKey"))) {
                    newItemsArray.put(itemsJsonObject);
                }
            }
            // Stops with no remaining items are left out. Kept stops are rebuilt from DriverId,
            // LocationId, StopPKey and Items only, so other stop fields are not carried over. For
            // example, a stop with items 5 and 6 and reply keys [5] becomes the same stop holding
            // item 6 alone.
            if(newItemsArray.length() > 0) {
                newStopsArray.put(new JSONObject()
                        .put("DriverId", stopJsonObject.getString("DriverId"))
                        .put("LocationId", stopJsonObject.getString("LocationId"))
                        .put("StopPKey", stopJsonObject.getLong("StopPKey"))
                        .put("Items", newItemsArray));
            }
        }
        request.data = newStopsArray.toString();
        request.save();
    }

    @Override
    public void updateTransactionsAfterProcessed(UploadRequest request) throws Exception {
        StopItemTransaction.setAsProcessed(request.modelId);
    }

    @Override
    public ItemServiceResponse getResponse(String responseText) {
        return new ItemServiceResponse(responseText);
    }
}
