/*
 * Shared logic for checklist item upload replies. The request data is a JSON array of items, each
 * carrying a ChecklistItemPKey, and the parsed reply lists the keys the server accepted.
 * Subclasses choose which transaction table to query through getQueuedFor. This base class
 * compares counts to decide the status, trims accepted items out of a partially accepted request,
 * and marks the request's transactions processed.
 */
package com.belritra.mobile1.framework.handler;

import com.belritra.mobile1.model.ChecklistServiceResponse;
import com.belritra.mobile1.model.ResponseStatus;
import com.belritra.mobile1.model.data.transactions.ChecklistItemTransaction;
import com.belritra.mobile1.model.data.transactions.UploadRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ChecklistResponseHandler implements IResponseHandler<ChecklistServiceResponse> {

    protected ResponseStatus isUpdateRequired(UploadRequest uploadRequest, ChecklistServiceResponse response) throws JSONException {
        JSONArray requestData = new JSONArray(uploadRequest.data);
        // Only counts are compared, not the keys themselves. Example: 3 items sent and 3 keys
        // returned gives Success; 3 sent and 2 returned gives PartialSuccess.
        return (response.checklistItemPKeys.size() == requestData.length()) ? ResponseStatus.Success : ResponseStatus.PartialSuccess;
    }

    @Override
    public void updateUploadRequestForPartialSuccess(UploadRequest request, ChecklistServiceResponse response) throws Exception {
        JSONArray requestData = new JSONArray(request.data);
        JSONArray modifiedRequestData = new JSONArray();
        // Keeps only the items whose key the server did not return. Example: sent 10, 11, 12 with
        // reply 10, 12 leaves just 11. Saving the request afterwards means a retry resends only
        // that item.
        for (int i=0; i<requestData.length(); i++) {
            JSONObject checklistRequest = requestData.getJSONObject(i);
            long itemPKey = checklistRequest.getLong("ChecklistItemPKey");
            if(!response.checklistItemPKeys.contains(itemPKey)) {
                modifiedRequestData.put(checklistRequest);
            }
        }

        request.data = modifiedRequestData.toString();
        request.save();
    }

    @Override
    public void updateTransactionsAfterProcessed(UploadRequest uploadRequest) throws Exception {
        JSONArray requestData = new JSONArray(uploadRequest.data);
        List<Long> checklistItemPKEyList = new ArrayList<>();

        for (int i=0; i<requestData.length(); i++) {
            JSONObject checklistRequest = requestData.getJSONObject(i);
            long itemPKey = checklistRequest.getLong("ChecklistItemPKey");
            checklistItemPKEyList.add(itemPKey);
        }

        // Every key in the request data is marked processed, whether or not the server returned
        // it.
        ChecklistItemTransaction.setAsProcessed(this.getQueuedFor(checklistItemPKEyList));
    }

    @Override
    public ChecklistServiceResponse getResponse(String jsonResponse) {
        return new ChecklistServiceResponse(jsonResponse);
    }

    protected abstract List<ChecklistItemTransaction> getQueuedFor(List<Long> checklistItemPKeys);
}
