/*
 * Contract for parsing a raw reply into a typed response, applying it to stored data, and trimming
 * or finishing the upload request. T fixes the response class that each handler builds in
 * getResponse.
 */
package com.belritra.mobile1.framework.handler;

import com.belritra.mobile1.model.ResponseStatus;
import com.belritra.mobile1.model.ServiceResponse;
import com.belritra.mobile1.model.data.transactions.UploadRequest;

public interface IResponseHandler<T extends ServiceResponse> {
    ResponseStatus handleResponse(UploadRequest request, T response) throws Exception;

    boolean canHandle(String handlerType);

    void updateUploadRequestForPartialSuccess(UploadRequest request, T response) throws Exception;

    void updateTransactionsAfterProcessed(UploadRequest request) throws Exception;

    T getResponse(String responseText);
}
