/*
 * Reconciles the server's reply to a stop service status upload. handleResponse marks the
 * transactions for the returned tokens processed, then gives Success only when none are still
 * queued for the request's modelId. On partial success, the request data is rebuilt from the
 * still-queued transactions and saved. updateTransactionsAfterProcessed marks everything for the
 * modelId processed in a single call.
 */
package com.belritra.mobile1.framework.handler;

import com.belritra.mobile1.model.RequestType;
import com.belritra.mobile1.model.ResponseStatus;
import com.belritra.mobile1.model.TokenServiceResponse;
import com.belritra.mobile1.model.data.transactions.StopServiceStatusTransaction;
import com.belritra.mobile1.model.data.transactions.UploadRequest;
import com.belritra.mobile1.services.StopService;

import java.util.List;

public class StopServiceResponseHandler implements IResponseHandler<TokenServiceResponse> {

    @Override
    public ResponseStatus handleResponse(UploadRequest request, TokenServiceResponse response) throws Exception {
        // Tokens are applied first, so the queue that is read next holds only the transactions the
        // server did not acknowledge.
        StopServiceStatusTransaction.setProcessed(response.tokens);
        List<StopServiceStatusTransaction> transactions = StopServiceStatusTransaction.getQueuedFor(request.modelId);
        return transactions.size() == 0 ? ResponseStatus.Success : ResponseStatus.PartialSuccess;
    }

    @Override
    public boolean canHandle(String handlerType) {
        // The request type is matched ignoring case, unlike the other handlers, which compare
        // names exactly.
        return RequestType.ServiceResponse.name().equalsIgnoreCase(handlerType);
    }

    @Override
    public void updateUploadRequestForPartialSuccess(UploadRequest request, TokenServiceResponse response) throws Exception {
        List<StopServiceStatusTransaction> transactions = StopServiceStatusTransaction.getQueuedFor(request.modelId);
        StopService stopService = new StopService();
        // The retry body is produced from the queued transactions, so it matches the database
        // rather than the previous request text.
        request.data = stopService.getJsonArrayForStopServices(transactions).toString();
        request.save();
    }

    @Override
    public void updateTransactionsAfterProcessed(UploadRequest request) throws Exception {
        StopServiceStatusTransaction.setAsProcessed(request.modelId);
    }

    @Override
    public TokenServiceResponse getResponse(String responseText) {
        return new TokenServiceResponse(responseText);
    }
}
