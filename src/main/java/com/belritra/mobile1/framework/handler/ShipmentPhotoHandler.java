/*
 * Handles the reply to a shipment photo upload, where any reply counts as full success.
 * handleResponse runs the after-processed step directly. That step reads StopPKey from the
 * request's single JSON object and loads the ImageTransaction whose id is the request's modelId.
 * It then moves that transaction's photos into the processed directory for the stop and deletes
 * the transaction. A partial-success call leaves the request unchanged.
 */
package com.belritra.mobile1.framework.handler;

import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.RequestType;
import com.belritra.mobile1.model.ResponseStatus;
import com.belritra.mobile1.model.ServiceResponse;
import com.belritra.mobile1.model.data.transactions.ImageTransaction;
import com.belritra.mobile1.model.data.transactions.UploadRequest;

import org.json.JSONObject;

public class ShipmentPhotoHandler implements IResponseHandler<ServiceResponse> {
    @Override
    public ResponseStatus handleResponse(UploadRequest request, ServiceResponse response) throws Exception {
        // The response body is not inspected; clean-up runs as soon as a reply is parsed.
        updateTransactionsAfterProcessed(request);
        return ResponseStatus.Success;
    }

    @Override
    public boolean canHandle(String handlerType) {
        return RequestType.ShipmentPhoto.name().equals(handlerType);
    }

    @Override
    public void updateUploadRequestForPartialSuccess(UploadRequest request, ServiceResponse response) throws Exception {
        // will do nothing in partial success case
    }

    @Override
    public void updateTransactionsAfterProcessed(UploadRequest request) throws Exception {
        // get stop pkey
        String stopPKey = String.valueOf(new JSONObject(request.data).getLong("StopPKey"));

        // move shipment images to processed directory
        ImageTransaction transaction = ImageTransaction.getById(request.modelId);
        // The move comes before the delete because it is given the transaction whose photos it
        // moves.
        Utility.Storage.moveShipmentPhotosToProcessedDir(stopPKey, transaction);

        transaction.delete();
    }

    @Override
    public ServiceResponse getResponse(String responseText) {
        return new ServiceResponse(responseText);
    }
}
