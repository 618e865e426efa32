/*
 * Handles the reply to feedback issue creation. On a failed reply the feedback transaction is
 * deleted and Failure is returned. On success the transaction is deleted when nothing more needs
 * sending. Otherwise a FeedbackAttachments upload is enqueued for the new issue, and the
 * transaction is left for the attachment handlers to delete.
 */
package com.belritra.mobile1.framework.handler;

import com.belritra.mobile1.model.FeedbackServiceResponse;
import com.belritra.mobile1.model.RequestType;
import com.belritra.mobile1.model.ResponseStatus;
import com.belritra.mobile1.model.data.transactions.FeedbackTransaction;
import com.belritra.mobile1.model.data.transactions.UploadRequest;

public class FeedbackResponseHandler implements IResponseHandler<FeedbackServiceResponse> {
    @Override
    public ResponseStatus handleResponse(UploadRequest request, FeedbackServiceResponse response) throws Exception {
        ResponseStatus status;
        if(!response.getIsSucceeded()) {
            FeedbackTransaction.deleteById(request.modelId);
            status = ResponseStatus.Failure;
        } else {
            FeedbackTransaction transaction = FeedbackTransaction.getById(request.modelId);
            // No images and no log file means the issue is already complete, so the transaction is
            // removed now.
            if(transaction.getImages().size() == 0 && !transaction.shouldAddLogFile()) {
                FeedbackTransaction.deleteById(request.modelId);
                status = ResponseStatus.Success;
            } else {
                // The follow-up reuses this modelId so the attachment request handler loads the
                // same transaction. Its URL embeds the issue key from this reply; for example, key
                // ABC-12 gives rest/api/2/issue/ABC-12/attachments.
                UploadRequest.buildFor(Long.valueOf(request.modelId), RequestType.FeedbackAttachments)
                        .post()
                        .toUrl(String.format("rest/api/2/issue/%s/attachments", response.key))
                        .andPriorityMedium()
                        .enqueue();
                status = ResponseStatus.Success;
            }
        }
        return status;
    }

    @Override
    public boolean canHandle(String handlerType) {
        return RequestType.Feedback.name().equals(handlerType);
    }

    @Override
    public void updateUploadRequestForPartialSuccess(UploadRequest request, FeedbackServiceResponse response) throws Exception {

    }

    @Override
    public void updateTransactionsAfterProcessed(UploadRequest request) throws Exception {
        FeedbackTransaction.deleteById(request.modelId);
    }

    @Override
    public FeedbackServiceResponse getResponse(String responseText) {
        return new FeedbackServiceResponse(responseText);
    }
}
