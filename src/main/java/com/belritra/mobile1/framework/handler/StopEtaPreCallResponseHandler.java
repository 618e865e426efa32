/*
 * Reconciles the server's reply to an ETA pre-call upload with the local queue of pre-call
 * transactions. handleResponse marks the stop keys the server returned as processed, then chooses
 * Success or PartialSuccess by comparing how many entries the request sent with how many keys came
 * back. On partial success, updateUploadRequestForPartialSuccess rewrites and saves the stored
 * request so it holds only the entries the server did not acknowledge.
 * updateTransactionsAfterProcessed marks every StopPKey still listed in the request data as
 * processed.
 */
package com.belritra.mobile1.framework.handler;

import com.belritra.mobile1.model.RequestType;
import com.belritra.mobile1.model.ResponseStatus;
import com.belritra.mobile1.model.StopServiceResponse;
import com.belritra.mobile1.model.data.transactions.StopEtaPrecallTransaction;
import com.belritra.mobile1.model.data.transactions.UploadRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class StopEtaPreCallResponseHandler implements IResponseHandler<StopServiceResponse> {

    @Override
    public ResponseStatus handleResponse(UploadRequest request, StopServiceResponse response) throws Exception {
        // The returned keys are marked processed before the status is worked out, so they are
        // recorded even when the result is PartialSuccess.
        StopEtaPrecallTransaction.setProcessed(response.stopPKeys);
        return isUpdateRequired(request, response);
    }





    private ResponseStatus isUpdateRequired(UploadRequest request, StopServiceResponse serviceResponse) throws JSONException {
        ResponseStatus updateRequired;
        // A manual pre-call request counts as fully successful without its data being parsed or
        // any count being compared.
        if (request.url.equalsIgnoreCase("stops/manualPrecall")) {
            updateRequired = ResponseStatus.Success;
        }
        else {
            JSONArray stopPKeyArray = new JSONArray(request.data);
            // Request data is a JSON array of objects, each with a StopPKey. Only the counts are
            // compared: sending 3 and getting 2 keys back gives PartialSuccess.
            updateRequired = (stopPKeyArray.length() == serviceResponse.stopPKeys.size()) ? ResponseStatus.Success : ResponseStatus.PartialSuccess;
        }
        return updateRequired;
    }

    @Override
    public boolean canHandle(String handlerType) {
        return RequestType.StopEtaPreCall.name().equals(handlerType);
    }

    @Override
    public void updateUploadRequestForPartialSuccess(UploadRequest request, StopServiceResponse response) throws Exception  {
        JSONArray failedPreCallStopPKeys = new JSONArray();
        JSONArray sentPreCallStopPKeys = new JSONArray(request.data);

        // When the counts match, nothing is rewritten or saved. Otherwise only the unacknowledged
        // entries are kept: sending 101, 102 and 103 with 102 returned leaves 101 and 103.
        if (sentPreCallStopPKeys.length() != response.stopPKeys.size()) {
            for (int i = 0; i < sentPreCallStopPKeys.length(); i++){
                if(!response.stopPKeys.contains(sentPreCallStopPKeys.getJSONObject(i).getLong("StopPKey")))
                    failedPreCallStopPKeys.put(sentPreCallStopPKeys.getJSONObject(i));
            }
            request.data = failedPreCallStopPKeys.toString();
            request.save();
        }
    }

    @Override
    public void updateTransactionsAfterProcessed(UploadRequest request) throws Exception {
        // Collects every StopPKey from the request's JSON objects, so any entry without that field
        // makes getLong throw.
        JSONArray stopPKeyArray = new JSONArray(request.data);
        ArrayList<Long> stopPKeys = new ArrayList<>();

        for (int i=0;i<stopPKeyArray.length();i++){
            stopPKeys.add(stopPKeyArray.getJSONObject(i).getLong("StopPKey"));
        }
        StopEtaPrecallTransaction.setProcessed(stopPKeys);
    }

    @Override
    public StopServiceResponse getResponse(String responseText) {
        return new StopServiceResponse(responseText);
    }
}
