/*
 * Finishes a contractor checklist signature image upload by deleting the image transactions for
 * the request's model id and reporting Success. The reply is parsed but not inspected, so the
 * partial-success hook does nothing.
 */
package com.belritra.mobile1.framework.handler;

import com.belritra.mobile1.model.RequestType;
import com.belritra.mobile1.model.ResponseStatus;
import com.belritra.mobile1.model.ServiceResponse;
import com.belritra.mobile1.model.data.transactions.ImageTransaction;
import com.belritra.mobile1.model.data.transactions.UploadRequest;

public class ChecklistSignatureResponseHandler implements IResponseHandler<ServiceResponse> {
    @Override
    public ResponseStatus handleResponse(UploadRequest uploadRequest, ServiceResponse response) throws Exception {
        this.updateTransactionsAfterProcessed(uploadRequest);
        return ResponseStatus.Success;
    }

    @Override
    public boolean canHandle(String requestType) {
        return RequestType.ContractorChecklistSignatureImage.name().equals(requestType);
    }

    @Override
    public void updateUploadRequestForPartialSuccess(UploadRequest uploadRequest, ServiceResponse response) throws Exception {
    }

    @Override
    public void updateTransactionsAfterProcessed(UploadRequest uploadRequest) throws Exception {
        // The request's modelId is the key passed to ImageTransaction.deleteAll. The delete runs
        // on every reply this handler receives.
        ImageTransaction.deleteAll(uploadRequest.modelId);
    }

    @Override
    public ServiceResponse getResponse(String jsonResponse) {
        return new ServiceResponse(jsonResponse);
    }
}
