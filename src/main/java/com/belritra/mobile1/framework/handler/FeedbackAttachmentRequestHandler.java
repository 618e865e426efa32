/*
 * Uploads a stored feedback transaction's image files as one multipart POST, plus a zipped log
 * file when the transaction asks for one. The request goes to the JMC base URL joined with the
 * upload request's url. The transaction is loaded by the request's modelId, turned into an
 * attachment list and multipart entity, and sent through RestHelper with basic-auth and
 * X-Atlassian-Token headers. A missing transaction or a send exception is returned as a failed
 * WebResponse rather than thrown.
 */
package com.belritra.mobile1.framework.handler;

import com.belritra.mobile1.activities.FeedbackIssueParams;
import com.belritra.mobile1.framework.LogHelper;
import com.belritra.mobile1.framework.RestHelper;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.framework.WebResponse;
import com.belritra.mobile1.model.FeedbackAttachment;
import com.belritra.mobile1.model.RequestType;
import com.belritra.mobile1.model.data.transactions.FeedbackImageTransaction;
import com.belritra.mobile1.model.data.transactions.FeedbackTransaction;
import com.belritra.mobile1.model.data.transactions.UploadRequest;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.mime.MultipartEntity;

public class FeedbackAttachmentRequestHandler implements IRequestHandler {

    @Override
    public WebResponse handleRequest(UploadRequest request) {
        WebResponse response;
        FeedbackTransaction transaction = FeedbackTransaction.getById(request.modelId);
        // A transaction that cannot be found produces a failed response, and nothing is sent.
        if(transaction == null) {
            response = WebResponse.failed("FeedbackTransaction is NULL");
        } else {
            Settings settings = Settings.getInstance();
            List<FeedbackImageTransaction> images = transaction.getImages();
            ArrayList<FeedbackAttachment> attachments = new ArrayList<FeedbackAttachment>();
            for (FeedbackImageTransaction image : images) {
                attachments.add(new FeedbackAttachment(image.filePath));
            }

            // The log file is created before its zipped path is read, so the attachment points at
            // a file written just now.
            if (transaction.shouldAddLogFile()) {
                LogHelper.createLogFile();
                attachments.add(new FeedbackAttachment(Utility.Storage.getZippedLogFilePath()));
            }

            Utility.logInfo("ETrack_RequestManager", String.format("Url: %s\nType: Attachments, Number of attachments: %d", request.url, attachments.size()));
            MultipartEntity entity = FeedbackIssueParams.toMultipartEntityWithAttachments(attachments);
            Map<String, String> customHeaderMap = new Hashtable<String, String>();
            customHeaderMap.put("authorization", String.format("Basic %s", Settings.getInstance().getJMCAuthToken()));
            // Jira expects X-Atlassian-Token set to nocheck on attachment uploads, or it refuses
            // the multipart post.
            customHeaderMap.put("X-Atlassian-Token", "nocheck");
            try {
                // request.url holds a path relative to the JMC base URL, so the two strings are
                // joined here. For example, base plus rest/api/2/issue/ABC-12/attachments.
                response = new RestHelper().setCustomHeaders(customHeaderMap)
                        .SendMultipartEntity(settings.getJMCUrl() + request.url, entity);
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
        return RequestType.FeedbackAttachments.name().equals(requestType);
    }
}
