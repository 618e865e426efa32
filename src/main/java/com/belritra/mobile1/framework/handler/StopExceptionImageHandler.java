/*
 * Reconciles the server's reply to a stop exception image upload. The request data is a JSON
 * object whose ExceptionPKeys array lists the exceptions that the image belongs to. handleResponse
 * compares that array's length with the number of keys in the response: when they match, it marks
 * the image transaction processed and returns Success, and otherwise it returns PartialSuccess. On
 * partial success, updateUploadRequestForPartialSuccess replaces ExceptionPKeys with only the
 * unacknowledged keys, keeps the other fields, and saves the request.
 */
package com.belritra.mobile1.framework.handler;

import com.belritra.mobile1.model.RequestType;
import com.belritra.mobile1.model.ResponseStatus;
import com.belritra.mobile1.model.StopExceptionImageResponse;
import com.belritra.mobile1.model.TransactionStatus;
import com.belritra.mobile1.model.data.transactions.ImageTransaction;
import com.belritra.mobile1.model.data.transactions.UploadRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StopExceptionImageHandler implements IResponseHandler<StopExceptionImageResponse> {

    @Override
    public ResponseStatus handleResponse(UploadRequest request, StopExceptionImageResponse response) throws Exception {

        // Parsing happens first, so malformed data throws before any status is chosen.
        JSONArray exceptionPKeys = getExceptionPKeysFromRequestData(request);

        // All sent keys acknowledged: mark the image transaction processed right away
        ResponseStatus updateRequired;
        if (exceptionPKeys.length() != response.getExceptionPKeysCount())
            updateRequired = ResponseStatus.PartialSuccess;
        else {
            updateTransactionsAfterProcessed(request);
            updateRequired = ResponseStatus.Success;
        }

        return updateRequired;
    }

    private JSONArray getExceptionPKeysFromRequestData(UploadRequest request) throws JSONException {
        // The exception keys sit under a field of a JSON object rather than forming the whole
        // body, which is why every reader goes through this helper.
        JSONObject data = new JSONObject(request.data);
        return data.getJSONArray("ExceptionPKeys");
    }

    @Override
    public boolean canHandle(String handlerType) {
        return RequestType.StopExceptionImage.name().equals(handlerType);
    }

    @Override
    public void updateUploadRequestForPartialSuccess(UploadRequest request, StopExceptionImageResponse response) throws Exception {
        JSONArray modifiedExceptionPKeys = new JSONArray();
        JSONArray exceptionPKeys_Request = getExceptionPKeysFromRequestData(request);
        ArrayList<Long> exceptionPKeys_Response = response.getExceptionPKeys();

        // Keys are read as Long so that contains on the response list matches by boxed value. For
        // example, sending 7 and 8 with 8 returned keeps only 7.
        for (int i = 0; i < exceptionPKeys_Request.length(); i++) {
            Long pkey = exceptionPKeys_Request.getLong(i);
            if (!exceptionPKeys_Response.contains(pkey))
                modifiedExceptionPKeys.put(pkey);
        }

        // The data is parsed again and only ExceptionPKeys is replaced, so the other fields of the
        // object survive into the retry.
        JSONObject data = new JSONObject(request.data);
        data.put("ExceptionPKeys", modifiedExceptionPKeys);
        request.data = data.toString();
        request.save();
    }

    @Override
    public void updateTransactionsAfterProcessed(UploadRequest request) throws Exception {
        // The image is looked up by request.modelId, so the request's modelId must be an
        // ImageTransaction id.
        ImageTransaction image = ImageTransaction.getById(request.modelId);
        image.transactionStatus = TransactionStatus.Processed;
        image.save();
    }

    @Override
    public StopExceptionImageResponse getResponse(String responseText) {
        return new StopExceptionImageResponse(responseText);
    }
}
