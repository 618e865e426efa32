/*
 * Completes the attachment stage of a feedback submission. When the attachment reply is handled,
 * or when processing ends, the feedback transaction with the request's modelId is deleted. The
 * reply body is not parsed.
 */
package com.belritra.mobile1.framework.handler;

import com.belritra.mobile1.model.RequestType;
import com.belritra.mobile1.model.ResponseStatus;
import com.belritra.mobile1.model.ServiceResponse;
import com.belritra.mobile1.model.data.transactions.FeedbackTransaction;
import com.belritra.mobile1.model.data.transactions.UploadRequest;

public class FeedbackAttachmentResponseHandler implements IResponseHandler<ServiceResponse> {
    @Override
    public ResponseStatus handleResponse(UploadRequest request, ServiceResponse response) throws Exception {
        FeedbackTransaction.deleteById(request.modelId);
        return ResponseStatus.Success;
    }

    @Override
    public boolean canHandle(String handlerType) {
        return RequestType.FeedbackAttachments.name().equals(handlerType);
    }

    /**
     * Attachments go out as one request, so there is nothing to trim for a resend.
     */
    @Override
    public void updateUploadRequestForPartialSuccess(UploadRequest request, ServiceResponse response) throws Exception {

    }

    @Override
    public void updateTransactionsAfterProcessed(UploadRequest request) throws Exception {
        FeedbackTransaction.deleteById(request.modelId);
    }

    @Override
    public ServiceResponse getResponse(String responseText) {
        // The reply text is discarded and a fixed success response is built, so the attachment
        // endpoint's reply format does not matter.
        ServiceResponse serviceResponse = new ServiceResponse();
        serviceResponse.success("Jira Attachment");
        return serviceResponse;
    }
}
