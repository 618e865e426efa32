/*
 * Finishes a contractor checklist image upload by deleting the image transactions tied to the
 * request's model id and reporting Success. The reply is parsed into a plain ServiceResponse but
 * never inspected, so any reply that reaches this handler counts as full success. For the same
 * reason, the partial-success hook is left empty.
 */
package com.belritra.mobile1.framework.handler;

import com.belritra.mobile1.model.RequestType;
import com.belritra.mobile1.model.ResponseStatus;
import com.belritra.mobile1.model.ServiceResponse;
import com.belritra.mobile1.model.data.transactions.ImageTransaction;
import com.belritra.mobile1.model.data.transactions.UploadRequest;

public class ChecklistImageResponseHandler implements IResponseHandler<ServiceResponse> {
    public ChecklistImageResponseHandler() {
    }

    @Override
    public ResponseStatus handleResponse(UploadRequest uploadRequest, ServiceResponse response) throws Exception {

        this.updateTransactionsAfterProcessed(uploadRequest);

        return ResponseStatus.Success;
    }

    @Override
    public boolean canHandle(String requestType) {
        return RequestType.ContractorChecklistImage.name().equals(requestType);
    }

    @Override
    public void updateUploadRequestForPartialSuccess(UploadRequest uploadRequest, ServiceResponse response) throws Exception {
    }

    @Override
    public void updateTransactionsAfterProcessed(UploadRequest uploadRequest) throws Exception {
        // The request's modelId selects which image transactions are removed. They are deleted
        // outright rather than marked processed.
        ImageTransaction.deleteAll(uploadRequest.modelId);
    }

    @Override
    public ServiceResponse getResponse(String jsonResponse) {
        return new ServiceResponse(jsonResponse);
    }
}
