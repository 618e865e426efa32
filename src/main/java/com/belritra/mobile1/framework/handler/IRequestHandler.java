/*
 * Contract for sending one queued upload request and for claiming the request types a handler
 * sends.
 */
package com.belritra.mobile1.framework.handler;

import com.belritra.mobile1.framework.WebResponse;
import com.belritra.mobile1.model.data.transactions.UploadRequest;

public interface IRequestHandler {
    WebResponse handleRequest(UploadRequest request);

    boolean canHandle(String requestType);
}
