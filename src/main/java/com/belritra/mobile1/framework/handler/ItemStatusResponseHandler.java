/*
 * Applies the server's reply to an ItemStatus upload. It marks the acknowledged item keys
 * processed, then reports PartialSuccess while any item for the request's modelId is still queued.
 * On partial success the stored payload is reduced to the items the server did not return, and the
 * request is saved so it can be sent again. At the end of processing, all items under the modelId
 * are marked processed.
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

public class ItemStatusResponseHandler implements IResponseHandler<ItemServiceResponse> {

    @Override
    public ResponseStatus handleResponse(UploadRequest request, ItemServiceResponse response) throws Exception {
        StopItemTransaction.setAsProcessed(response.itemPKeys, request.modelId);

        List<StopItemTransaction> transactions = StopItemTransaction.getQueuedFor(request.modelId);
        // Zero queued items left means the whole batch was accepted.
        return transactions.size() == 0 ? ResponseStatus.Success : ResponseStatus.PartialSuccess;
    }

    @Override
    public boolean canHandle(String handlerType) {
        return RequestType.ItemStatus.name().equals(handlerType);
    }

    @Override
    public void updateUploadRequestForPartialSuccess(UploadRequest request, ItemServiceResponse response) throws Exception {
        JSONArray newStopsArray = new JSONArray();
        JSONArray stopsJson = new JSONArray(request.data);
        for(int i=0; i<stopsJson.length(); i++) {
            JSONArray newItemsArray = new JSONArray();
            JSONObject stopJsonObject = stopsJson.getJSONObject(i);
            JSONArray itemsArray = stopJsonObject.getJSONArray("Items");
            for(int j=0; j<itemsArray.length(); j++) {
                JSONObject itemsJsonObject = itemsArray.getJSONObject(j);
                // An item is kept only when its ItemPKey is missing from the reply's itemPKeys.
                if(!response.itemPKeys.contains(itemsJsonObject.getLong("ItemPKey"))) {
                    newItemsArray.put(itemsJsonObject);
                }
            }
            // A stop keeps its place only if some item survives, and it is rebuilt with DriverId,
            // LocationId, StopPKey and Items alone. For example, items 7 and 8 with reply keys [7,
            // 8] drop the whole stop.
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
