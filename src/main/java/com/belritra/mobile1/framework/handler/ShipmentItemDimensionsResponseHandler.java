/*
 * Handles the server's reply to an upload of item dimensions grouped by stop. The request data is
 * a JSON array of stop objects, each with StopPKey, DriverId, LocationId and an
 * AllItemDimensionData array whose entries carry ItemPKey. handleResponse marks the returned item
 * keys processed together with all stop keys in the request. It reports success only when the
 * number of returned keys equals the total number of nested items. On partial success the array is
 * rebuilt with only the unacknowledged items and saved, and updateTransactionsAfterProcessed
 * deletes transactions for every stop and item key still present.
 */
package com.belritra.mobile1.framework.handler;

import com.belritra.mobile1.model.ItemServiceResponse;
import com.belritra.mobile1.model.RequestType;
import com.belritra.mobile1.model.ResponseStatus;
import com.belritra.mobile1.model.data.transactions.ItemDimensionTransaction;
import com.belritra.mobile1.model.data.transactions.UploadRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShipmentItemDimensionsResponseHandler implements IResponseHandler<ItemServiceResponse> {

    @Override
    public ResponseStatus handleResponse(UploadRequest request, ItemServiceResponse response) throws Exception {
        JSONArray stopsItemsDimensionJson = new JSONArray(request.data);
        List<Long> stopPKeys = new ArrayList<>();
        // Every stop in the request is collected here, including stops none of whose items were
        // returned.
        for (int i = 0; i < stopsItemsDimensionJson.length(); i++) {
            stopPKeys.add(stopsItemsDimensionJson.getJSONObject(i).getLong("StopPKey"));
        }
        
        // The item keys come from the response, while the stop keys come from the request.
        ItemDimensionTransaction.setAsProcessed(response.itemPKeys, stopPKeys);
        return isUpdateRequired(request, response);
    }

    private ResponseStatus isUpdateRequired(UploadRequest request, ItemServiceResponse serviceResponse) throws JSONException {
        JSONArray stopsItemsDimensionJson = new JSONArray(request.data);
        int itemCount = 0;
        for (int i = 0; i < stopsItemsDimensionJson.length(); i++) {
            // Items are summed across stops, so two stops holding 2 and 3 items give 5; a response
            // with 4 keys then yields PartialSuccess.
            itemCount += stopsItemsDimensionJson.getJSONObject(i).getJSONArray("AllItemDimensionData").length();
        }
        return serviceResponse.itemPKeys.size() == itemCount ? ResponseStatus.Success : ResponseStatus.PartialSuccess;
    }

    @Override
    public boolean canHandle(String handlerType) {
        return RequestType.ShipmentItemDimensions.name().equals(handlerType);
    }

    @Override
    public void updateUploadRequestForPartialSuccess(UploadRequest request, ItemServiceResponse response) throws Exception {
        JSONArray stopsItemsDimensionJson = new JSONArray(request.data);
        org.json.simple.JSONArray newStopsItemsDimensionJson = new org.json.simple.JSONArray();
        for (int i = 0; i < stopsItemsDimensionJson.length(); i++) {
            JSONObject stopItemsDimensionsJson = stopsItemsDimensionJson.getJSONObject(i);
            JSONArray itemDimensionData = stopItemsDimensionsJson.getJSONArray("AllItemDimensionData");
            org.json.simple.JSONArray newItemDimensionData = new org.json.simple.JSONArray();
            for (int j = 0; j < itemDimensionData.length(); j++) {
                JSONObject dimensionData = itemDimensionData.getJSONObject(j);
                // An item is kept for retry only when its ItemPKey is absent from the response's
                // key collection.
                if (!response.itemPKeys.contains(dimensionData.getLong("ItemPKey"))) {
                    newItemDimensionData.add(dimensionData);
                }
            }
            // A stop whose items were all acknowledged is dropped, so the retried request holds no
            // stop with an empty item list.
            if (newItemDimensionData.size() > 0) {
                // Only these four fields are copied into the rebuilt stop, so any other field on
                // the original stop object is not retried.
                org.json.simple.JSONObject stopJson = new org.json.simple.JSONObject();
                stopJson.put("AllItemDimensionData", newItemDimensionData);
                stopJson.put("DriverId", stopItemsDimensionsJson.getString("DriverId"));
                stopJson.put("LocationId", stopItemsDimensionsJson.getString("LocationId"));
                stopJson.put("StopPKey", stopItemsDimensionsJson.getLong("StopPKey"));
                newStopsItemsDimensionJson.add(stopJson);
            }
        }
        request.data = newStopsItemsDimensionJson.toString();
        request.save();
    }

    @Override
    public void updateTransactionsAfterProcessed(UploadRequest request) throws Exception {
        List<Long> stopPKeys = new ArrayList<>();
        List<Long> itemPKeys = new ArrayList<>();
        JSONArray stopsItemsDimensionJson = new JSONArray(request.data);
        for (int i = 0; i < stopsItemsDimensionJson.length(); i++) {
            JSONObject stopJson = stopsItemsDimensionJson.getJSONObject(i);
            stopPKeys.add(stopJson.getLong("StopPKey"));
            JSONArray allItemDimensionData = stopJson.getJSONArray("AllItemDimensionData");
            for (int j = 0; j < allItemDimensionData.length(); j++) {
                itemPKeys.add(allItemDimensionData.getJSONObject(j).getLong("ItemPKey"));
            }
        }
        
        // The keys are passed as two flat lists, so which item belonged to which stop is not kept
        // in this call.
        ItemDimensionTransaction.deleteAll(itemPKeys, stopPKeys);
    }

    @Override
    public ItemServiceResponse getResponse(String responseText) {
        return new ItemServiceResponse(responseText);
    }
}
