/*
 * Drains the local queue of pending upload requests one at a time through a lazily created
 * singleton. Both start and scheduleRun hold syncRoot while they check preconditions (login,
 * queued count, connectivity, session) and then loop in processRequests, so runs do not overlap.
 * RequestProcessor sends each request and ResponseProcessor applies the result, which may delete
 * or requeue the request. The stop method sets a volatile flag that the loop reads between
 * requests.
 */
package com.belritra.mobile1.syncadapter;

import com.belritra.mobile1.R;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.framework.WebResponse;
import com.belritra.mobile1.model.data.transactions.UploadRequest;
import com.belritra.mobile1.services.AuthenticationService;

import java.util.Date;

public class RequestManager {

    /**
     * Set while a run holds syncRoot. start reads it so it can return success at once instead of
     * waiting behind a run that is already in progress.
     */
    private boolean isRunning = false;
    private static RequestManager instance;
    private final Object syncRoot = new Object();
    private volatile boolean shouldStop = false;

    private RequestManager(){
        isRunning = false;
    }

    public boolean isRunning(){
        return isRunning;
    }

    /**
     * Synchronised so that threads calling at once on first use share a single instance.
     */
    public static synchronized RequestManager getInstance(){
        if(instance == null){
            instance = new RequestManager();
        }
        return instance;
    }

    /**
     * Unlike start, this does not look at isRunning, so it waits on syncRoot behind any current
     * run and then performs its own full run.
     */
    public OperationResponse scheduleRun(){
        OperationResponse response;
        synchronized (syncRoot) {
            this.isRunning = true;
            this.shouldStop = false;
            response = this.canProcessRequests();
            if(response.isSuccess){
                response = this.processRequests();
            }
            this.isRunning = false;
        }
        return response;
    }

    public OperationResponse start() {
        OperationResponse response;
        if (isRunning) {
            Utility.logInfo("ETrack_RequestManager", "Request manager is already running.");
            response = OperationResponse.success();
        } else {
            synchronized (syncRoot) {
                this.isRunning = true;
                this.shouldStop = false;
                response = this.canProcessRequests();
                if (response.isSuccess) {
                    response = this.processRequests();
                }
                this.isRunning = false;
            }
        }
        return response;
    }

    public void stop(){
        // Only checked inside processRequests before each request, and cleared when a run starts,
        // so a stop with no run in progress does not carry over to the next run.
        shouldStop = true;
        Utility.logInfo("ETrack_RequestManager", "Requests Manager Stopped.");
    }

    public OperationResponse processRequests(){
        RequestProcessor requestProcessor = new RequestProcessor();
        ResponseProcessor responseProcessor = new ResponseProcessor();

        // The same timestamp is passed to getFirstRequest on every pass and stamped onto each
        // request as lastProcessedAt. It is saved before sending, and the loop ends when
        // getFirstRequest returns null.
        Date currentRunTimeStamp = new Date();
        UploadRequest request;
        do {
            request = UploadRequest.getFirstRequest(currentRunTimeStamp);
            try {
                if (request != null) {
                    // The stop flag is consumed here, so one stop call ends one run, and requests
                    // still queued stay for the next run.
                    if(shouldStop){
                        shouldStop = false;
                        break;
                    }
                    request.lastProcessedAt = currentRunTimeStamp;
                    request.save();
                    WebResponse response = requestProcessor.process(request);
                    responseProcessor.process(request, response);
                }
            }
            catch(Exception ex){
                Utility.logError("ETrack_RequestManager",String.format("Unable to process request - %s\nException - %s", request.toString(), ex.getMessage()));
                ex.printStackTrace();
            }

        } while (request != null);

        // Reports success whenever the loop ends, including after a stop; per-request failures are
        // not passed back to the caller.
        return OperationResponse.success();
    }

    /**
     * Checks in order: logged in, at least one queued request, network, then session. An empty
     * queue returns success without touching the network, so the caller still enters
     * processRequests, which finds nothing to send.
     */
    private OperationResponse canProcessRequests() {
        OperationResponse response;
        if(!Utility.isLoggedIn()){
            Utility.logInfo("ETrack_RequestManager", "Requests could not be processed due to missing authorization token");
            response = OperationResponse.failed("Requests could not be processed due to missing authorization token");
        }
        else {
            int count = UploadRequest.getCount();
            if(count == 0){
                Utility.logInfo("ETrack_RequestManager","No Requests to process");
                response = OperationResponse.success();
            }
            else {
                if (!isOnline()) {
                    Utility.logInfo("ETrack_RequestManager", "Requests could not be processed due to no network connectivity");
                    response = OperationResponse.failed("Requests could not be processed due to no network connectivity");
                } else if(hasSessionExpired()){
                    Utility.logInfo("ETrack_RequestManager", Utility.getResourceString(R.string.CannotProcessRequestsDueToExpiredSession));
                    response = OperationResponse.failed(Utility.getResourceString(R.string.CannotProcessRequestsDueToExpiredSession));
                }
                else {
                    Utility.logInfo("ETrack_RequestManager", String.format("%d request(s) to process", count));
                    response = OperationResponse.success();
                }
            }
        }
        return response;
    }

    /**
     * Starts from expired and clears that only when settings do not already mark the session
     * expired, a token exists, and the authentication service says the session is live. An expired
     * answer from the service is stored in settings, so later checks stop at the first test.
     */
    private boolean hasSessionExpired() {
        boolean expired = true;
        if(!Settings.getInstance().hasSessionExpired()){
            String authToken = Settings.getInstance().getAuthToken();
            if(authToken!=null) {
                AuthenticationService authenticationService = new AuthenticationService();
                if(authenticationService.hasSessionExpired(authToken)){
                    Settings.getInstance().setSessionAsExpired();
                }
                else{
                    expired = false;
                }
            }
        }
        return expired;
    }

    public boolean isOnline(){
        return Utility.isOnline();
    }

    public static boolean hasRequests() {
        return UploadRequest.getCount() > 0;
    }
}
