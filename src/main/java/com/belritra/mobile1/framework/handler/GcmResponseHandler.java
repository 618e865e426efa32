/*
 * Treats every reply to a Gcm upload as a success and removes stored Gcm upload requests. It
 * implements the raw IResponseHandler type, so its methods take and return plain ServiceResponse.
 */
package com.belritra.mobile1.framework.handler;

import com.belritra.mobile1.model.RequestType;
import com.belritra.mobile1.model.ResponseStatus;
import com.belritra.mobile1.model.ServiceResponse;
import com.belritra.mobile1.model.data.transactions.UploadRequest;

public class GcmResponseHandler implements IResponseHandler {

    @Override
    public ResponseStatus handleResponse(UploadRequest request, ServiceResponse response) throws Exception {
        updateTransactionsAfterProcessed(request);
        return ResponseStatus.Success;
    }

    @Override
    public void updateUploadRequestForPartialSuccess(UploadRequest request, ServiceResponse response) throws Exception {}

    @Override
    public void updateTransactionsAfterProcessed(UploadRequest request) throws Exception {
        // Deletes by request type rather than by this request's modelId.
        UploadRequest.deleteRequest(RequestType.Gcm);
    }

    @Override
    public boolean canHandle(String handlerType) {
        return RequestType.Gcm.name().equals(handlerType);
    }

    @Override
    public ServiceResponse getResponse(String responseText) {
        return new ServiceResponse(responseText);
    }
}
