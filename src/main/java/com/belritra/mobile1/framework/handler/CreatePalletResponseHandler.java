/*
 * Applies the reply to a pallet creation upload. Pallets named in the reply are marked processed
 * as Sealed for the request's model id. If any Sealed pallets for that model are still queued
 * afterwards, the result is PartialSuccess, and the request data can be cut down to the pallets
 * the reply did not confirm.
 */
package com.belritra.mobile1.framework.handler;

import com.belritra.mobile1.model.PalletServiceResponse;
import com.belritra.mobile1.model.PalletStatus;
import com.belritra.mobile1.model.RequestType;
import com.belritra.mobile1.model.ResponseStatus;
import com.belritra.mobile1.model.data.transactions.StopPalletTransaction;
import com.belritra.mobile1.model.data.transactions.UploadRequest;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreatePalletResponseHandler implements IResponseHandler<PalletServiceResponse> {

    @Override
    public ResponseStatus handleResponse(UploadRequest uploadRequest, PalletServiceResponse response) throws Exception {
        StopPalletTransaction.setProcessed(uploadRequest.modelId, response.pallets, PalletStatus.Sealed);

        List<StopPalletTransaction> firstStepPallets = StopPalletTransaction.getQueuedFor(uploadRequest.modelId, PalletStatus.Sealed);
        // The status comes from what is still queued, not from the number of pallets in the reply.
        // Example: 3 queued and 2 confirmed leaves 1 queued, giving PartialSuccess.
        return (firstStepPallets.size() == 0) ? ResponseStatus.Success : ResponseStatus.PartialSuccess;
    }

    @Override
    public boolean canHandle(String requestType) {
        return RequestType.CreatePallet.name().equals(requestType);
    }

    @Override
    public void updateUploadRequestForPartialSuccess(UploadRequest uploadRequest, PalletServiceResponse response) throws Exception {
        JSONArray requestArray = new JSONArray(uploadRequest.data);
        JSONArray modifiedRequestArray = new JSONArray();

        // Each request entry carries a string PalletId. Entries whose id appears in the reply are
        // dropped, and the saved request keeps only the rest.
        for (int i = 0; i < requestArray.length(); ++i) {
            JSONObject object = requestArray.getJSONObject(i);
            String palletId = object.getString("PalletId");

            if (!response.pallets.contains(palletId)) {
                modifiedRequestArray.put(object);
            }
        }

        uploadRequest.data = modifiedRequestArray.toString();
        uploadRequest.save();
    }

    @Override
    public void updateTransactionsAfterProcessed(UploadRequest uploadRequest) throws Exception {
        // Marks every queued Sealed pallet for the model as processed, whether or not the reply
        // named it.
        StopPalletTransaction.setAllQueuedAsProcessed(uploadRequest.modelId, PalletStatus.Sealed);
    }

    @Override
    public PalletServiceResponse getResponse(String jsonResponse) {
        return new PalletServiceResponse(jsonResponse);
    }
}
