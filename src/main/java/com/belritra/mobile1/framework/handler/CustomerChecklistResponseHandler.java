/*
 * Finishes a customer checklist item upload. Customer transactions whose keys the server accepted
 * are deleted, and the inherited count comparison decides between Success and PartialSuccess.
 * Unlike the contractor handler, no images or signature are queued.
 */
package com.belritra.mobile1.framework.handler;

import com.belritra.mobile1.model.ChecklistServiceResponse;
import com.belritra.mobile1.model.RequestType;
import com.belritra.mobile1.model.ResponseStatus;
import com.belritra.mobile1.model.data.transactions.ChecklistItemTransaction;
import com.belritra.mobile1.model.data.transactions.StopChecklistItemCustomerTransaction;
import com.belritra.mobile1.model.data.transactions.UploadRequest;

import java.util.List;

public class CustomerChecklistResponseHandler extends ChecklistResponseHandler {

    @Override
    public ResponseStatus handleResponse(UploadRequest request, ChecklistServiceResponse response) throws Exception {
        // Only the keys the server returned are looked up, so transactions for rejected items are
        // left in place.
        List<ChecklistItemTransaction> checklistResponses = this.getQueuedFor(response.checklistItemPKeys);

        for (ChecklistItemTransaction checklistItemTransaction : checklistResponses) {
            checklistItemTransaction.deleteAll();
        }

        return this.isUpdateRequired(request, response);
    }

    @Override
    public boolean canHandle(String requestType) {
        return RequestType.CustomerChecklistItem.name().equals(requestType);
    }

    @Override
    protected List<ChecklistItemTransaction> getQueuedFor(List<Long> checklistItemPKeys) {
        return StopChecklistItemCustomerTransaction.getQueuedFor(checklistItemPKeys);
    }
}
