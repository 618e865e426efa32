/*
 * Fallback response handler that reports every reply as a success and leaves stored transactions
 * untouched. It wraps the raw reply text in a plain ServiceResponse.
 */
package com.belritra.mobile1.framework.handler;

import com.belritra.mobile1.model.ResponseStatus;
import com.belritra.mobile1.model.ServiceResponse;
import com.belritra.mobile1.model.data.transactions.UploadRequest;

public class DefaultResponseHandler implements IResponseHandler<ServiceResponse> {

    @Override
    public ResponseStatus handleResponse(UploadRequest request, ServiceResponse response) {
        return ResponseStatus.Success;
    }

    @Override
    public boolean canHandle(String requestType) {
        // Matches every request type string, including null.
        return true;
    }

    @Override
    public void updateUploadRequestForPartialSuccess(UploadRequest request, ServiceResponse response) throws Exception {}

    @Override
    public void updateTransactionsAfterProcessed(UploadRequest request) throws Exception {}

    @Override
    public ServiceResponse getResponse(String responseText) {
        return new ServiceResponse(responseText);
    }
}
