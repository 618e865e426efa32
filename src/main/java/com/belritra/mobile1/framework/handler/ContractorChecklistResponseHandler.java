/*
 * Finishes a contractor checklist item upload. Queued contractor transactions are looked up only
 * for the keys the server accepted. Their images and signature are enqueued, and then those
 * transactions are deleted. The inherited count comparison finally decides between Success and
 * PartialSuccess.
 */
package com.belritra.mobile1.framework.handler;

import com.belritra.mobile1.model.ChecklistServiceResponse;
import com.belritra.mobile1.model.RequestType;
import com.belritra.mobile1.model.ResponseStatus;
import com.belritra.mobile1.model.data.transactions.ChecklistItemTransaction;
import com.belritra.mobile1.model.data.transactions.StopChecklistItemContractorTransaction;
import com.belritra.mobile1.model.data.transactions.UploadRequest;
import com.belritra.mobile1.services.ChecklistService;

import java.util.List;

public class ContractorChecklistResponseHandler extends ChecklistResponseHandler {

    @Override
    public ResponseStatus handleResponse(UploadRequest request, ChecklistServiceResponse response) throws Exception {
        List<ChecklistItemTransaction> checklistResponses = this.getQueuedFor(response.checklistItemPKeys);
        // Unlike the customer handler, accepted contractor items also queue their images and
        // signature for separate uploads. This happens before the transactions are deleted.
        new ChecklistService().enqueueChecklistResponseImagesAndSignature(checklistResponses);

        for (ChecklistItemTransaction checklistItemTransaction : checklistResponses) {
            // Items the server did not accept are not in this list, so they remain for a retry.
            checklistItemTransaction.deleteAll();
        }

        return this.isUpdateRequired(request, response);
    }

    @Override
    public boolean canHandle(String requestType) {
        return RequestType.ContractorChecklistItem.name().equals(requestType);
    }

    @Override
    protected List<ChecklistItemTransaction> getQueuedFor(List<Long> checklistItemPKeys) {
        return StopChecklistItemContractorTransaction.getQueuedFor(checklistItemPKeys);
    }
}
