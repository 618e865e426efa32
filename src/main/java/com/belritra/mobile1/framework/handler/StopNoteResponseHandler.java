/*
 * Reconciles the server's reply to a note upload. handleResponse marks the notes named by the
 * returned tokens as deleted, then reports Success only when no note is still queued for the
 * request's modelId. On partial success, the request data is rebuilt from the remaining queued
 * notes and saved. updateTransactionsAfterProcessed deletes whatever notes are still queued.
 */
package com.belritra.mobile1.framework.handler;

import com.annimon.stream.Stream;
import com.belritra.mobile1.model.RequestType;
import com.belritra.mobile1.model.ResponseStatus;
import com.belritra.mobile1.model.TokenServiceResponse;
import com.belritra.mobile1.model.data.transactions.NoteTransaction;
import com.belritra.mobile1.model.data.transactions.UploadRequest;
import com.belritra.mobile1.services.NoteService;

import java.util.List;

public class StopNoteResponseHandler implements IResponseHandler<TokenServiceResponse> {

    @Override
    public ResponseStatus handleResponse(UploadRequest request, TokenServiceResponse response) throws Exception {
        // Acknowledged notes are marked deleted before the queue is re-read, so the count that
        // follows covers only the notes the server missed.
        NoteTransaction.markDeleted(response.tokens);
        List<NoteTransaction> transactions = NoteTransaction.getQueuedFor(request.modelId);
        return transactions.size() == 0 ? ResponseStatus.Success : ResponseStatus.PartialSuccess;
    }

    @Override
    public boolean canHandle(String requestType) {
        return RequestType.Note.name().equals(requestType);
    }

    @Override
    public void updateUploadRequestForPartialSuccess(UploadRequest request, TokenServiceResponse response) throws Exception  {
        List<NoteTransaction> transactions = NoteTransaction.getQueuedFor(request.modelId);
        NoteService noteService = new NoteService();
        // The JSON is regenerated from the database rather than filtered from the old request
        // data.
        request.data = noteService.getJsonArray(transactions).toString();
        request.save();
    }

    @Override
    public void updateTransactionsAfterProcessed(UploadRequest request) throws Exception {
        // getQueuedFor is called again here, so only the notes queued at this point are deleted.
        Stream.of(NoteTransaction.getQueuedFor(request.modelId)).forEach(x -> x.delete());
    }

    @Override
    public TokenServiceResponse getResponse(String responseText) {
        return new TokenServiceResponse(responseText);
    }
}
