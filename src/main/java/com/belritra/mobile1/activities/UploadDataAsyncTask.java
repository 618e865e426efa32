/*
 * Runs RequestManager's scheduled upload off the main thread while the given activity shows a
 * progress message. When it finishes, it hides the progress and broadcasts the result locally to
 * listeners for "upload-complete".
 */
package com.belritra.mobile1.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.belritra.mobile1.R;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.syncadapter.OperationResponse;
import com.belritra.mobile1.syncadapter.RequestManager;

public class UploadDataAsyncTask extends AsyncTask<Void, Void, OperationResponse> {

    private BaseActivity activity;

    public UploadDataAsyncTask(BaseActivity activity){
        this.activity = activity;
    }
    @Override
    protected void onPreExecute(){
        Utility.logInfo("ETrack_DownloadManager", this.activity.getString(R.string.log_msg_uploading_started));
        activity.showProgress(activity.getString(R.string.uploading_data_message));
    }

    @Override
    protected OperationResponse doInBackground(Void... performUpload) {
        // Runs on a background thread; the response it returns goes to onPostExecute on the UI
        // thread.
        return RequestManager.getInstance().scheduleRun();
    }

    @Override
    protected void onPostExecute(OperationResponse operationResponse){
        activity.hideProgress();
        Utility.logInfo("ETrack_DownloadManager", this.activity.getString(R.string.log_msg_uploading_completed));
        Intent intent = new Intent("upload-complete");

        // Receivers read the result from the "OperationResponse" extra.
        intent.putExtra("OperationResponse", operationResponse);

        // Broadcast the message
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

    }
}
