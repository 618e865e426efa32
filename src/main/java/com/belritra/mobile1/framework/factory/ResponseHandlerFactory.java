/*
 * Maps a request type string to the handler that parses and applies the server's reply for that
 * kind of upload. A fixed list of handler instances is scanned in order, and the first one whose
 * canHandle accepts the type is returned. When none accepts it, a new DefaultResponseHandler is
 * returned, so callers never get null from this method. The listed instances are created once and
 * handed to every caller, so the same object serves every upload of its type.
 */
package com.belritra.mobile1.framework.factory;

import com.belritra.mobile1.framework.handler.ChecklistImageResponseHandler;
import com.belritra.mobile1.framework.handler.ChecklistSignatureResponseHandler;
import com.belritra.mobile1.framework.handler.ContractorChecklistResponseHandler;
import com.belritra.mobile1.framework.handler.CreatePalletResponseHandler;
import com.belritra.mobile1.framework.handler.CustomerChecklistResponseHandler;
import com.belritra.mobile1.framework.handler.CustomerSignatureImageResponseHandler;
import com.belritra.mobile1.framework.handler.DefaultResponseHandler;
import com.belritra.mobile1.framework.handler.FeedbackAttachmentResponseHandler;
import com.belritra.mobile1.framework.handler.FeedbackResponseHandler;
import com.belritra.mobile1.framework.handler.IResponseHandler;
import com.belritra.mobile1.framework.handler.ItemScanResponseHandler;
import com.belritra.mobile1.framework.handler.ItemStatusResponseHandler;
import com.belritra.mobile1.framework.handler.RejectedShipmentItemsResponseHandler;
import com.belritra.mobile1.framework.handler.ServiceChecklistResponseHandler;
import com.belritra.mobile1.framework.handler.ShipmentItemConditionImageHandler;
import com.belritra.mobile1.framework.handler.ShipmentItemConditionsResponseHandler;
import com.belritra.mobile1.framework.handler.ShipmentItemDimensionsResponseHandler;
import com.belritra.mobile1.framework.handler.ShipmentItemTrackingNumberResponseHandler;
import com.belritra.mobile1.framework.handler.ShipmentPhotoHandler;
import com.belritra.mobile1.framework.handler.StopArriveResponseHandler;
import com.belritra.mobile1.framework.handler.StopAttemptResponseHandler;
import com.belritra.mobile1.framework.handler.StopCompleteResponseHandler;
import com.belritra.mobile1.framework.handler.StopEtaPreCallResponseHandler;
import com.belritra.mobile1.framework.handler.StopEtaUpdateResponseHandler;
import com.belritra.mobile1.framework.handler.StopExceptionImageHandler;
import com.belritra.mobile1.framework.handler.StopExceptionResponseHandler;
import com.belritra.mobile1.framework.handler.StopGeofenceTransitionResponseHandler;
import com.belritra.mobile1.framework.handler.StopNoteResponseHandler;
import com.belritra.mobile1.framework.handler.StopServiceResponseHandler;
import com.belritra.mobile1.framework.handler.UnpackPalletResponseHandler;
import com.belritra.mobile1.model.ServiceResponse;

import java.util.Arrays;
import java.util.List;

public class ResponseHandlerFactory {

    /**
     * Built once when the class loads. Arrays.asList gives a fixed-size list, so a new handler is
     * registered by adding an entry here, not by calling add at runtime. Each handler shown
     * accepts exactly one RequestType name by exact string equality. If two handlers ever accepted
     * the same type, the one listed earlier would win. Example: "CreatePallet" fails the first
     * entry's check and matches CreatePalletResponseHandler, the second entry.
     */
    private static final List<IResponseHandler<? extends ServiceResponse>> _handlers =
            Arrays.asList(
                    new StopEtaPreCallResponseHandler(),
                    new CreatePalletResponseHandler(),
                    new UnpackPalletResponseHandler(),
                    new ShipmentItemConditionsResponseHandler(),
                    new StopExceptionResponseHandler(),
                    new StopNoteResponseHandler(),
                    new ContractorChecklistResponseHandler(),
                    new CustomerChecklistResponseHandler(),
                    new ServiceChecklistResponseHandler(),
                    new ChecklistImageResponseHandler(),
                    new ChecklistSignatureResponseHandler(),
                    new RejectedShipmentItemsResponseHandler(),
                    new ShipmentItemTrackingNumberResponseHandler(),
                    new StopEtaUpdateResponseHandler(),
                    new StopArriveResponseHandler(),
                    new StopCompleteResponseHandler(),
                    new StopAttemptResponseHandler(),
                    new StopGeofenceTransitionResponseHandler(),
                    new ShipmentItemConditionImageHandler(),
                    new StopExceptionImageHandler(),
                    new CustomerSignatureImageResponseHandler(),
                    new ShipmentPhotoHandler(),
                    new ShipmentItemDimensionsResponseHandler(),
                    new StopServiceResponseHandler(),
                    new ItemScanResponseHandler(),
                    new FeedbackResponseHandler(),
                    new ItemStatusResponseHandler(),
                    new FeedbackAttachmentResponseHandler()

            );


    /**
     * The wildcard return type lets one variable hold handlers with different response types. A
     * null requestType fails every shown handler's name().equals check, so it falls through to the
     * default.
     */
    public static IResponseHandler<? extends ServiceResponse> getHandlerFor(String requestType) {

        for (IResponseHandler<? extends ServiceResponse> handler : _handlers) {
            if (handler.canHandle(requestType)) {
                return handler;
            }
        }

        // Reached for any type no listed handler claims, including unknown or misspelled names.
        return new DefaultResponseHandler();
    }
}
