/*
 * Turns a stop's pending checklist answers into queued uploads. enqueueResponses handles three
 * sources in turn: service-level contractor items, stop-level contractor items and customer items.
 * Each source becomes one high-priority request whose data is a JSON array of all its pending
 * answers, and each answer is marked Queued and saved as it is mapped. Images and signatures
 * attached to answers are queued separately through enqueueChecklistResponseImagesAndSignature.
 * Each file path is first saved as an ImageTransaction, and that record's id becomes the model id
 * of a low-priority upload.
 */
package com.belritra.mobile1.services;

import android.graphics.Bitmap;

import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.RequestType;
import com.belritra.mobile1.model.TransactionStatus;
import com.belritra.mobile1.model.data.transactions.ChecklistItemNoteTransaction;
import com.belritra.mobile1.model.data.transactions.ChecklistItemTransaction;
import com.belritra.mobile1.model.data.transactions.ImageTransaction;
import com.belritra.mobile1.model.data.transactions.ServiceChecklistItemTransaction;
import com.belritra.mobile1.model.data.transactions.StopChecklistItemContractorTransaction;
import com.belritra.mobile1.model.data.transactions.StopChecklistItemCustomerTransaction;
import com.belritra.mobile1.model.data.transactions.UploadRequest;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ChecklistService {

    /**
     * The same timestamp is passed to all three steps, and each of them stores it in milliseconds
     * as its request's model id.
     */
    public void enqueueResponses(IStop stop, Date now) {
        enqueueServiceLevelContractorResponse(stop, now);
        enqueueStopLevelContractorResponse(stop, now);
        enqueueCustomerChecklistResponse(stop, now);
    }

    /**
     * Each transaction yields zero, one or two low-priority image requests, depending on hasImage
     * and hasSignatureImage.
     */
    public void enqueueChecklistResponseImagesAndSignature(List<ChecklistItemTransaction> checklistItemTransactions) {
        for (ChecklistItemTransaction transaction : checklistItemTransactions) {
            enqueueChecklistImage(transaction);
            enqueueChecklistSignature(transaction);
        }
    }

    private void enqueueServiceLevelContractorResponse(IStop baseStop, Date chosenTimestamp) {
        List<ChecklistItemTransaction> serviceChecklistItemTransactions = ServiceChecklistItemTransaction.pendingForStop(baseStop);
        // With no pending items nothing is logged or queued, so an empty array is never posted.
        boolean shouldLog = serviceChecklistItemTransactions.size() != 0;
        if (shouldLog) {
            JSONArray checklistRequestDataAsJson = mapToJsonChecklistResponses(serviceChecklistItemTransactions);
            Utility.logInfo("ETrack_ServiceChecklistResponse", String.format("Queued %d service checklist response at %s", checklistRequestDataAsJson.size(), chosenTimestamp.toString()));
            // Uses the same endpoint as stop-level contractor items, but under the
            // ServiceChecklistItem type.
            UploadRequest.buildFor(chosenTimestamp.getTime(), RequestType.ServiceChecklistItem).post().toUrl("checklists/contractor").withData(checklistRequestDataAsJson.toString()).andPriorityHigh().enqueue();
        }
    }

    private void enqueueStopLevelContractorResponse(IStop baseStop, Date chosenTimestamp) {
        // Follows the same steps as the service-level method, with
        // StopChecklistItemContractorTransaction as the source.
        List<ChecklistItemTransaction> stopContractorChecklistItemTransactions = StopChecklistItemContractorTransaction.pendingForStop(baseStop);
        boolean shouldLog = stopContractorChecklistItemTransactions.size() != 0;
        if (shouldLog) {
            JSONArray checklistRequestDataAsJson = mapToJsonChecklistResponses(stopContractorChecklistItemTransactions);
            Utility.logInfo("ETrack_ContractorChecklistResponse", String.format("Queued %d contractor checklist response at %s", checklistRequestDataAsJson.size(), chosenTimestamp.toString()));
            UploadRequest.buildFor(chosenTimestamp.getTime(), RequestType.ContractorChecklistItem).post().toUrl("checklists/contractor").withData(checklistRequestDataAsJson.toString()).andPriorityHigh().enqueue();
        }
    }

    private void enqueueCustomerChecklistResponse(IStop baseStop, Date chosenTimestamp) {
        List<ChecklistItemTransaction> customerChecklistItemTransactions = StopChecklistItemCustomerTransaction.pendingForStop(baseStop);
        boolean shouldLog = customerChecklistItemTransactions.size() != 0;
        if (shouldLog) {
            JSONArray checklistRequestDataAsJson = mapToJsonChecklistResponses(customerChecklistItemTransactions);
            Utility.logInfo("ETrack_CustomerChecklistResponse", String.format("Queued %d customer checklist response at %s", checklistRequestDataAsJson.size(), chosenTimestamp.toString()));
            // Customer answers use their own endpoint and request type.
            UploadRequest.buildFor(chosenTimestamp.getTime(), RequestType.CustomerChecklistItem).post().toUrl("checklists/customer").withData(checklistRequestDataAsJson.toString()).andPriorityHigh().enqueue();
        }
    }

    /**
     * Mapping also changes state: every transaction passed in is marked Queued and saved before
     * the caller builds the upload row.
     */
    private JSONArray mapToJsonChecklistResponses(List<ChecklistItemTransaction> checklistTransactions) {
        JSONArray checklistTransactionsJson = new JSONArray();
        for (ChecklistItemTransaction transaction : checklistTransactions) {
            checklistTransactionsJson.add(mapToChecklistResponseJson(transaction));
        }
        return checklistTransactionsJson;
    }

    // maps one checklist item response and marks it as queued
    private JSONObject mapToChecklistResponseJson(ChecklistItemTransaction checklistItemTransaction) {
        // This is the json-simple JSONObject, a map whose put does not throw, so no JSONException
        // handling is needed here.
        JSONObject checklistData = new JSONObject();
        checklistData.put("ChecklistItemPKey", checklistItemTransaction.checklistItemPKey);
        checklistData.put("DriverId", Settings.getInstance().getDriverId());
        checklistData.put("Timestamp", Utility.getTimestampFrom(checklistItemTransaction.timestamp));
        checklistData.put("LocationId", checklistItemTransaction.locationId);
        checklistData.put("StopPKey", checklistItemTransaction.stopPKey);
        checklistData.put("SelectedValue", checklistItemTransaction.value);

        mapJsonNotes(checklistItemTransaction, checklistData);

        // The status is written per item during mapping. By the time the batch is enqueued, every
        // item in it has already been saved as Queued.
        checklistItemTransaction.transactionStatus = TransactionStatus.Queued;
        checklistItemTransaction.save();
        Utility.logInfo("ETrack_ChecklistResponse", String.format("Queued checklist response '%s' for checklist %d", checklistItemTransaction.getChecklistItem().prompt, checklistItemTransaction.checklistItemPKey));

        return checklistData;
    }

    /**
     * A Notes key is added only when notes exist. A note that fails to build is skipped and the
     * rest are still sent. Each note is an org.json object placed inside the json-simple array.
     */
    private void mapJsonNotes(ChecklistItemTransaction checklistItemTransaction, JSONObject checklistItemJson) {
        List<ChecklistItemNoteTransaction> checklistItemNoteTransactions = checklistItemTransaction.getNotes();
        if (checklistItemNoteTransactions.size() != 0) {
            JSONArray notesJsonArray = new JSONArray();
            for (ChecklistItemNoteTransaction noteTransaction : checklistItemNoteTransactions) {
                try {
                    org.json.JSONObject noteJson = new org.json.JSONObject()
                            .put("Id", noteTransaction.notePKey)
                            .put("Note", noteTransaction.note);
                    notesJsonArray.add(noteJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            checklistItemJson.put("Notes", notesJsonArray);
        }
    }

    private void enqueueChecklistImage(ChecklistItemTransaction checklistItemTransaction) {
        // Checklist images are encoded as PNG, while signatures below are encoded as JPEG.
        if (checklistItemTransaction.hasImage()){
            String checklistImagePath = checklistItemTransaction.getImagePath();
            org.json.JSONObject imageJsonData = null;
            try {
                imageJsonData = new org.json.JSONObject()
                        .put("AddedOn", Utility.getTimestampFrom(checklistItemTransaction.timestamp))
                        .put("DriverId", Settings.getInstance().getDriverId())
                        .put("ChecklistItemPKey", checklistItemTransaction.checklistItemPKey)
                        .put("ImageData", ImageService.convertImage(checklistImagePath, Bitmap.CompressFormat.PNG))
                        .put("StopPKey", checklistItemTransaction.stopPKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Queued under ContractorChecklistImage, which is in UploadRequest's image type list,
            // so toString hides its data.
            enqueueImage(imageJsonData, RequestType.ContractorChecklistImage, "checklists/contractor/image", checklistImagePath, checklistItemTransaction.timestamp);
            Utility.logInfo("ETrack_ChecklistResponse", String.format("Queued checklist response image at stop %d for checklist %d", checklistItemTransaction.stopPKey, checklistItemTransaction.checklistItemPKey));
        }
    }

    /**
     * Package-private, unlike the image method. It posts to the customer signature endpoint under
     * the ContractorChecklistSignatureImage type, which toString also hides.
     */
    void enqueueChecklistSignature(ChecklistItemTransaction checklistItemTransaction) {
        if (checklistItemTransaction.hasSignatureImage()) {
            String checklistSignatureImagePath = checklistItemTransaction.getSignatureImagePath();
            org.json.JSONObject imageJsonData = null;
            try {
                imageJsonData = new org.json.JSONObject()
                        .put("AddedOn", Utility.getTimestampFrom(checklistItemTransaction.timestamp))
                        .put("DriverId", Settings.getInstance().getDriverId())
                        .put("ChecklistItemPKey", checklistItemTransaction.checklistItemPKey)
                        .put("StopPKey", checklistItemTransaction.stopPKey)
                        .put("ImageData", ImageService.convertImage(checklistSignatureImagePath, Bitmap.CompressFormat.JPEG));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            enqueueImage(imageJsonData, RequestType.ContractorChecklistSignatureImage, "checklists/customer/signature", checklistSignatureImagePath, checklistItemTransaction.timestamp);
            Utility.logInfo("ETrack_ChecklistResponse", String.format("Queued checklist response signature image at stop %d for checklist %d", checklistItemTransaction.stopPKey, checklistItemTransaction.checklistItemPKey));
        }
    }

    /**
     * The ImageTransaction is saved first because its generated id is needed as the upload's model
     * id. The path parameter carries either an image path or a signature path.
     */
    private void enqueueImage(org.json.JSONObject imageJsonData, RequestType requestType, String url, String checklistSignatureImagePath, Date timestamp) {
        ImageTransaction imageTransaction = new ImageTransaction(checklistSignatureImagePath, timestamp);
        imageTransaction.save();
        UploadRequest.buildFor(imageTransaction.getId(), requestType).post().toUrl(url).withData(imageJsonData.toString()).andPriorityLow().enqueue();
    }
}
