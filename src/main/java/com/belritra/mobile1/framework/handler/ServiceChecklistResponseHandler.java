/*
 * Specialises ChecklistResponseHandler for ServiceChecklistItem uploads. It loads the service
 * checklist transactions for the returned keys, enqueues their images and signatures, and deletes
 * them. The inherited isUpdateRequired then chooses the status.
 */
package com.belritra.mobile1.framework.handler;

import com.belritra.mobile1.model.ChecklistServiceResponse;
import com.belritra.mobile1.model.RequestType;
import com.belritra.mobile1.model.ResponseStatus;
import com.belritra.mobile1.model.data.transactions.ChecklistItemTransaction;
import com.belritra.mobile1.model.data.transactions.ServiceChecklistItemTransaction;
import com.belritra.mobile1.model.data.transactions.UploadRequest;
import com.belritra.mobile1.services.ChecklistService;

import java.util.List;

public class ServiceChecklistResponseHandler extends ChecklistResponseHandler {

    @Override
    public ResponseStatus handleResponse(UploadRequest request, ChecklistServiceResponse response) throws Exception {
        List<ChecklistItemTransaction> transactions = getQueuedFor(response.checklistItemPKeys);
        // Images and signatures are enqueued before deleteAll, while the transactions still exist.
        new ChecklistService().enqueueChecklistResponseImagesAndSignature(transactions);
        for(ChecklistItemTransaction transaction : transactions) {
            transaction.deleteAll();
        }
        return isUpdateRequired(request, response);
    }

    @Override
    public boolean canHandle(String handlerType) {
        return RequestType.ServiceChecklistItem.name().equals(handlerType);
    }

    /**
     * Overrides the lookup so the shared base-class logic reads ServiceChecklistItemTransaction
     * records.
     */
    @Override
    protected List<ChecklistItemTransaction> getQueuedFor(List<Long> checklistItems) {
        return ServiceChecklistItemTransaction.getQueuedFor(checklistItems);
    }
}
