/*
 * Chooses the request handler for an upload's request type by asking each registered handler, in
 * list order, whether it accepts that type. The first match is returned; if none matches, a new
 * default handler is returned.
 */
package com.belritra.mobile1.framework.factory;

import com.belritra.mobile1.framework.handler.DefaultRequestHandler;
import com.belritra.mobile1.framework.handler.FeedbackAttachmentRequestHandler;
import com.belritra.mobile1.framework.handler.FeedbackRequestHandler;
import com.belritra.mobile1.framework.handler.IRequestHandler;

import java.util.Arrays;
import java.util.List;

public class RequestHandlerFactory {
    /**
     * List order matters, because the first handler whose canHandle returns true wins.
     */
    private static final List<IRequestHandler> _handlers =
            Arrays.asList(
                    new FeedbackRequestHandler(),
                    new FeedbackAttachmentRequestHandler()
            );


    public static IRequestHandler getHandlerFor(String requestType) {

        for (IRequestHandler handler : _handlers) {
            if (handler.canHandle(requestType)) {
                return handler;
            }
        }

        // A fresh fallback instance is created on each miss, unlike the registered handlers, which
        // are shared.
        return new DefaultRequestHandler();
    }
}
