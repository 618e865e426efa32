/*
 * Applies the server's answer for one upload request and decides what happens to it in the local
 * queue. A reply without error is parsed by the handler for the request type. Full success deletes
 * the request and records upload timing, while partial success lets the handler update it. An
 * error, a failed reply or an exception goes through a retry count. When retries run out, the
 * handler finalizes related transactions, the failure is posted to the server's error log, and the
 * request is deleted.
 */
package com.belritra.mobile1.syncadapter;

import com.belritra.mobile1.framework.Analytic;
import com.belritra.mobile1.framework.RestHelper;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.TimeIntervalUnit;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.framework.WebResponse;
import com.belritra.mobile1.framework.factory.ResponseHandlerFactory;
import com.belritra.mobile1.framework.handler.IResponseHandler;
import com.belritra.mobile1.model.ResponseStatus;
import com.belritra.mobile1.model.ServiceResponse;
import com.belritra.mobile1.model.data.transactions.UploadRequest;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseProcessor {

    /**
     * A request is kept for retry while attempts is below this limit. With attempts starting at 0,
     * failures one to five raise it to 5, and the sixth failure deletes the request.
     */
    final int MAX_ATTEMPTS = 5;

    public <T extends ServiceResponse> void process(UploadRequest request, WebResponse response){
        // The raw cast lets one generic method work with whichever handler the factory returns for
        // this request type.
        IResponseHandler<T> responseHandler = (IResponseHandler<T>) (IResponseHandler) ResponseHandlerFactory.getHandlerFor(request.requestType);
        if(response.hasError){
            handleErrorResponse(request, response, responseHandler);
        }
        else{
            T serviceResponse = responseHandler.getResponse(response.responseText);
            if(serviceResponse.getIsSucceeded()){
                try {
                    ResponseStatus responseStatus = responseHandler.handleResponse(request, serviceResponse);
                    if (responseStatus == ResponseStatus.Success) {
                        if(request.addedOn !=null){
                            Date currentDate = Calendar.getInstance().getTime();
                            // The milliseconds between now and addedOn are reported under an image
                            // or a data upload label, chosen by hasImageData. This is skipped when
                            // addedOn is null.
                            long timeTaken = Utility.getTimeDifference(currentDate, request.addedOn, TimeIntervalUnit.Milliseconds);
                            Analytic.setData(
                                    "BackgroundAction",
                                    request.hasImageData() ? "ImageUploadTime" : "DataUploadTime",
                                    request.requestType,
                                    timeTaken);
                        }
                        request.delete();
                    } else {
                        responseHandler.updateUploadRequestForPartialSuccess(request, serviceResponse);
                    }
                }
                catch (Exception ex){
                    handleErrorResponse(request, response, responseHandler);
                    Utility.logError("ETrack_RequestManager", "Unable to process response");
                    ex.printStackTrace();
                }
            }
            else{
                handleErrorResponse(request, response, responseHandler);
            }
        }
    }

    /**
     * While under the limit, this only increments and saves attempts. Otherwise it finalizes and
     * removes the request. A failure in updateTransactionsAfterProcessed is only logged, so the
     * error report and the deletion still happen.
     */
    private void handleErrorResponse(UploadRequest request, WebResponse response, IResponseHandler responseHandler) {
        boolean shouldTryAgain = (request.attempts < MAX_ATTEMPTS);
        if (shouldTryAgain) {
            request.attempts++;
            request.save();
        } else {
            try{
                responseHandler.updateTransactionsAfterProcessed(request);
            }
            catch(Exception e){
                Utility.logError("ETrack_RequestManager", "Unable to update transactions for request: " + e.toString());
                e.printStackTrace();
            }
            // The error identifier sent to the server comes from parsing the failed response text
            // with the handler for the request type.
            ServiceResponse serviceResponse = responseHandler.getResponse(response.responseText);
            deleteRequestAndLogErrorToServer(request, response, serviceResponse.getErrorIdentifier());
        }
    }

    private void deleteRequestAndLogErrorToServer(UploadRequest request, WebResponse response, String errorIdentifier){
        Utility.logError("ETrack_RequestManager", String.format("Deleting the request and logging error to the server: \n %s \n Response: %s", request.toString(), response.toString()));
        Analytic.setData("BackgroundAction",
                String.format("%s for %s", "Request Failed", request.requestType),
                "BackgroundAction",
                null);
        Settings settings = Settings.getInstance();
        WebResponse jsonResponse;
        String data = getErrorRequestData(request, response, settings, errorIdentifier);
        // The report goes to the currently selected environment URL. The custom headers are added
        // only when isForEvolution is false.
        RestHelper restHelper = new RestHelper().setBaseUrl(Settings.getInstance().getSelectedEnvironmentUrl());
        if(!Settings.getInstance().isForEvolution()) {
            restHelper.setEvoCustomHeaders();
        }
        jsonResponse =  restHelper.postWithNoLogs("error/logrequest", data);
        Utility.logInfo("ETrack_RequestManager", response.toString());
        if (jsonResponse.hasError) {
            Utility.logError("ETrack_RequestManager","There was a problem sending error request");
        }
        // The request is deleted whether or not the error report was accepted; a failed report is
        // only logged locally.
        request.delete();
    }

    /**
     * Builds the JSON report from the request, the settings and the response. On a JSONException
     * the stack trace is printed and null is returned.
     */
    private String getErrorRequestData(UploadRequest request, WebResponse response, Settings settings, String errorIdentifier) {
        String stringData = null;
        try {
            stringData = new JSONObject()
                    .put("AuthToken", settings.getAuthToken())
                    .put("Category", request.requestType)
                    .put("Data", request.data)
                    .put("DriverId", settings.getDriverId())
                    .put("Method", request.method)
                    .put("ResponseCode", response.responseCode)
                    .put("ResponseMessage", response.responseText)
                    .put("Url", new RestHelper().getUrl(request.url))
                    .put("ErrorIdentifier",errorIdentifier)
                    .toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return stringData;
    }
}
