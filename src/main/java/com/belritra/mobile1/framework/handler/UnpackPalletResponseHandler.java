/*
 * Reconciles the server's reply to an unpack pallet upload. handleResponse marks the returned
 * pallets unpacked and processed for the request's modelId, then gives Success only when no
 * UnPacked pallet transaction is still queued. On partial success, the request's JSON array is
 * trimmed to the objects whose PalletId the server did not return, and the request is saved.
 * updateTransactionsAfterProcessed marks every remaining queued UnPacked transaction for the
 * modelId processed.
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

public class UnpackPalletResponseHandler implements IResponseHandler<PalletServiceResponse> {

    @Override
    public ResponseStatus handleResponse(UploadRequest request, PalletServiceResponse response) throws Exception {
        // Both the modelId and the UnPacked status scope the update, so pallet transactions with
        // other statuses are untouched.
        StopPalletTransaction.setProcessed(request.modelId, response.pallets, PalletStatus.UnPacked);
        List<StopPalletTransaction> transactions = StopPalletTransaction.getQueuedFor(request.modelId, PalletStatus.UnPacked);
        // Whether anything is left is counted after the update: if 3 pallets are queued and 2 are
        // returned, 1 remains and the result is PartialSuccess.
        return transactions.size() == 0 ? ResponseStatus.Success : ResponseStatus.PartialSuccess;
    }

    @Override
    public boolean canHandle(String requestType) {
        return RequestType.UnpackPallet.name().equals(requestType);
    }

    @Override
    public void updateUploadRequestForPartialSuccess(UploadRequest request, PalletServiceResponse response) throws Exception  {
        JSONArray requestData = new JSONArray(request.data);
        JSONArray modifiedRequestData = new JSONArray();

        for(int i=0; i < requestData.length(); i++) {
            JSONObject requestObject = requestData.getJSONObject(i);
            // Pallets are matched by their string PalletId rather than a numeric key, so the
            // comparison against the response list is an exact string match.
            String palletId = requestObject.getString("PalletId");
            if(!response.pallets.contains(palletId)) {
                modifiedRequestData.put(requestObject);
            }
        }
        request.data = modifiedRequestData.toString();
        request.save();
    }

    @Override
    public void updateTransactionsAfterProcessed(UploadRequest request) throws Exception {
        // This marks all queued UnPacked rows for the modelId without checking which pallets the
        // server returned.
        StopPalletTransaction.setAllQueuedAsProcessed(request.modelId, PalletStatus.UnPacked);
    }

    @Override
    public PalletServiceResponse getResponse(String responseText) {
        return new PalletServiceResponse(responseText);
    }
}
