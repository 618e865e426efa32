/*
 * Treats every reply to a ShipmentItemConditionImage upload as success and marks the image
 * transaction with the request's modelId as processed. It never reports partial success, so the
 * payload is never trimmed.
 */
package com.belritra.mobile1.framework.handler;

import com.belritra.mobile1.model.RequestType;
import com.belritra.mobile1.model.ResponseStatus;
import com.belritra.mobile1.model.ServiceResponse;
import com.belritra.mobile1.model.data.transactions.ShipmentItemConditionImageTransaction;
import com.belritra.mobile1.model.data.transactions.UploadRequest;

public class ShipmentItemConditionImageHandler implements IResponseHandler<ServiceResponse> {

    @Override
    public ResponseStatus handleResponse(UploadRequest request, ServiceResponse response) throws Exception {
        // Shares the completion step with updateTransactionsAfterProcessed, so both paths mark the
        // same record.
        updateTransactionsAfterProcessed(request);
        return ResponseStatus.Success;
    }

    @Override
    public boolean canHandle(String handlerType) {
        return RequestType.ShipmentItemConditionImage.name().equals(handlerType);
    }

    @Override
    public void updateUploadRequestForPartialSuccess(UploadRequest request, ServiceResponse response) throws Exception {
    }

    @Override
    public void updateTransactionsAfterProcessed(UploadRequest request) throws Exception {
        ShipmentItemConditionImageTransaction.setProcessed(request.modelId);
    }

    @Override
    public ServiceResponse getResponse(String responseText) {
        return new ServiceResponse(responseText);
    }
}
