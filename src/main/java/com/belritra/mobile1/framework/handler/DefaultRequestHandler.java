/*
 * Fallback request handler that accepts every request type and sends the upload request through
 * RestHelper, returning its WebResponse as is.
 */
package com.belritra.mobile1.framework.handler;

import com.belritra.mobile1.framework.RestHelper;
import com.belritra.mobile1.framework.WebResponse;
import com.belritra.mobile1.model.data.transactions.UploadRequest;

public class DefaultRequestHandler implements IRequestHandler {

    @Override
    public WebResponse handleRequest(UploadRequest request) {
        return new RestHelper().Send(request);
    }

    @Override
    public boolean canHandle(String requestType) {
        return true;
    }
}
