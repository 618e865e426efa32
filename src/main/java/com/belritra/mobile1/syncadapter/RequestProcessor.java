/*
 * Sends one queued upload request by looking up the handler for its requestType and returning that
 * handler's WebResponse unchanged; ResponseProcessor interprets it.
 */
package com.belritra.mobile1.syncadapter;

import com.belritra.mobile1.framework.WebResponse;
import com.belritra.mobile1.framework.factory.RequestHandlerFactory;
import com.belritra.mobile1.framework.handler.IRequestHandler;
import com.belritra.mobile1.model.data.transactions.UploadRequest;

public class RequestProcessor {

    public WebResponse process(UploadRequest request) {
        WebResponse response;
        IRequestHandler requestHandler = RequestHandlerFactory.getHandlerFor(request.requestType);
        response = requestHandler.handleRequest(request);
        return response;
    }
}
