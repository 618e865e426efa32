/*
 * Creates a feedback issue by POSTing JSON built from a stored feedback transaction to a fixed
 * issue-creation path under the JMC base URL. The transaction is loaded by the request's modelId.
 * Its description, feedback-type flag and phone number go through FeedbackIssueParams, and the
 * result is sent through RestHelper with a basic-auth header. A missing transaction or a send
 * exception becomes a failed WebResponse.
 */
package com.belritra.mobile1.framework.handler;

import com.belritra.mobile1.activities.FeedbackIssueParams;
import com.belritra.mobile1.framework.RestHelper;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.framework.WebResponse;
import com.belritra.mobile1.model.RequestType;
import com.belritra.mobile1.model.data.transactions.FeedbackTransaction;
import com.belritra.mobile1.model.data.transactions.UploadRequest;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

public class FeedbackRequestHandler implements IRequestHandler {

    @Override
    public WebResponse handleRequest(UploadRequest request) {
        WebResponse response;
        FeedbackTransaction transaction = FeedbackTransaction.getById(request.modelId);
        // Nothing is sent when the transaction cannot be found.
        if(transaction == null) {
            response = WebResponse.failed("FeedbackTransaction is NULL");
        } else {
            Settings settings = Settings.getInstance();
            // The path is fixed here and does not come from request.url; the JMC base URL is put
            // in front of it when sending.
            String url = "rest/api/2/issue";
            Utility.logInfo("ETrack_RequestManager", String.format("Url: %s\nType: %s\nData: %s", url, transaction.feedbackType, transaction.description));
            JSONObject requestData = FeedbackIssueParams.toJson(transaction.description, transaction.isFeedbackTypeEtrack(), transaction.phoneNumber);
            Map<String, String> customHeaderMap = new Hashtable<String, String>();
            customHeaderMap.put("authorization", String.format("Basic %s", Settings.getInstance().getJMCAuthToken()));
            try {
                // The full target is built here from the JMC setting plus the fixed path.
                response = new RestHelper().setCustomHeaders(customHeaderMap)
                        .ignoreBaseUrl().Post(settings.getJMCUrl() + url, requestData.toString());
                Utility.logInfo("ETrack_RequestManager", response.toString());
            } catch (Exception e) {
                Utility.logError("ETrack_RequestManager", String.format("There was a problem sending feedback request %s", e.toString()));
                response = WebResponse.failed(e.getMessage());
            }
        }
        return response;
    }

    @Override
    public boolean canHandle(String requestType) {
        return RequestType.Feedback.name().equals(requestType);
    }
}
