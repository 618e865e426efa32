/*
 * Checks connectivity off the UI thread while a "connecting" spinner is shown, then either starts
 * the PDF download through PDFTools with the constructor's values or shows an offline toast. The
 * dialog is created in onPreExecute and dismissed in onPostExecute, both on the UI thread around
 * the background check.
 */
package com.belritra.mobile1.framework;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.belritra.mobile1.R;

import java.io.File;

class OnlineCheckAndDownloadAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private ProgressDialog dialog;
    private Context context;
    private String manualUrl;
    private String type;
    private String filename;
    private File tempFile;

    public OnlineCheckAndDownloadAsyncTask(Context context, String manualUrl, String type, String filename, File pdfFile) {
        this.context = context;
        this.manualUrl = manualUrl;
        this.type = type;
        this.filename = filename;
        // The given file is passed on unchanged to PDFTools as the download target.
        this.tempFile = pdfFile;
    }

    @Override
    protected void onPreExecute() {
        dialog = ProgressDialog.show(context, "", context.getString(R.string.connecting), true);
        dialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return Utility.isOnline();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        dialog.dismiss();
        if(result) {
            PDFTools.downloadFile(context, manualUrl, type, filename, tempFile);
        } else {
            Toast.makeText(context, context.getString(R.string.device_offline), Toast.LENGTH_SHORT).show();
        }
    }
}
