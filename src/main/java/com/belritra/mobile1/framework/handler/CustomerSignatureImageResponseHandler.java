/*
 * Handles the reply to a customer signature upload. The request data is a JSON object whose
 * StopPKey array lists stop keys, and the reply lists the stop keys the server accepted. When the
 * counts match, the signature image is moved to the processed directory and its transaction
 * deleted. Otherwise the result is PartialSuccess, and the StopPKey array can be cut down to the
 * stops not confirmed.
 */
package com.belritra.mobile1.framework.handler;

import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.RequestType;
import com.belritra.mobile1.model.ResponseStatus;
import com.belritra.mobile1.model.StopServiceResponse;
import com.belritra.mobile1.model.data.transactions.ImageTransaction;
import com.belritra.mobile1.model.data.transactions.UploadRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerSignatureImageResponseHandler implements IResponseHandler<StopServiceResponse> {

    /**
     * The JSON field in the request data that holds the array of stop keys.
     */
    public final static String StopKey = "StopPKey";


    public CustomerSignatureImageResponseHandler() {
    }

    @Override
    public ResponseStatus handleResponse(UploadRequest uploadRequest, StopServiceResponse response) throws Exception {
        ResponseStatus responseStatus;

        // The image is moved and its transaction deleted only on full success, so a partial result
        // keeps both for the retry.
        if (this.isUpdateRequired(uploadRequest, response)) {
            responseStatus = ResponseStatus.PartialSuccess;
        }
        else {
            this.updateTransactionsAfterProcessed(uploadRequest);
            responseStatus = ResponseStatus.Success;
        }

        return responseStatus;
    }

    private boolean isUpdateRequired(UploadRequest uploadRequest, StopServiceResponse response) throws JSONException {
        JSONObject requestData = new JSONObject(uploadRequest.data);
        JSONArray sentImageStopPKeys = requestData.getJSONArray(StopKey);

        // Counts only. Example: sent [5, 6, 7] with reply [5, 7] compares 3 with 2, so an update
        // is required.
        return !(sentImageStopPKeys.length() == response.stopPKeys.size());
    }


    @Override
    public boolean canHandle(String requestType) {
        return RequestType.CustomerSignatureImage.name().equals(requestType);
    }

    @Override
    public void updateUploadRequestForPartialSuccess(UploadRequest uploadRequest, StopServiceResponse response) throws Exception {
        JSONArray failedImageStopPKeys = new JSONArray();

        JSONObject requestData = new JSONObject(uploadRequest.data);
        JSONArray sentImageStopPKeys = requestData.getJSONArray(StopKey);

        // Repeats the count check, so a request whose counts already match is left unchanged and
        // not saved.
        if (!(sentImageStopPKeys.length() == response.stopPKeys.size())) {
            for (int i = 0; i < sentImageStopPKeys.length(); i++) {
                // Each element goes through its string form so that a number or a numeric string
                // both become a Long for the comparison. Example: reply [5, 7] against sent [5, 6,
                // 7] keeps only 6.
                long pKey = Long.valueOf(sentImageStopPKeys.get(i).toString());

                if (!response.stopPKeys.contains(pKey)) {
                    failedImageStopPKeys.put(sentImageStopPKeys.get(i));
                }
            }

            requestData.put(StopKey, failedImageStopPKeys);
            uploadRequest.data = requestData.toString();
            uploadRequest.save();
        }
    }

    @Override
    public void updateTransactionsAfterProcessed(UploadRequest uploadRequest) throws Exception {
        // The request's modelId is the image transaction's id. The image is moved before its row
        // is deleted.
        ImageTransaction transaction = ImageTransaction.getById(uploadRequest.modelId);
        Utility.Storage.moveSignatureImageToProcessedDir(transaction);
        transaction.delete();
    }

    @Override
    public StopServiceResponse getResponse(String jsonResponse) {
        return new StopServiceResponse(jsonResponse);
    }
}
