/*
 * Downloads a file from a URL into app storage and opens it in another app picked by its type.
 * showPDFUrl names the file after the URL and passes the work to OnlineCheckAndDownloadAsyncTask.
 * downloadFile runs download on a background thread behind a progress dialog, then back on the UI
 * thread either calls openFile or shows a failure toast. download returns true only once the whole
 * response body is in the target file, and openFile turns the type into a MIME type before
 * starting the viewer.
 */
package com.belritra.mobile1.framework;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.belritra.mobile1.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Shows instruction manuals: the file at the URL is downloaded to app storage and handed to a
 * viewer app.
 */
public class PDFTools {

    /**
     * Checks that the server is reachable, then downloads the file (named after the URL) and
     * opens it.
     */
    public static void showPDFUrl(Activity activity, String url, String type) {
        // The name comes from the URL alone, since no Content-Disposition or MIME type is passed,
        // so two URLs with the same file name share one target file.
        String fileName = URLUtil.guessFileName(url, null, null);
        File target = Utility.Storage.getFile(fileName);
        new OnlineCheckAndDownloadAsyncTask(activity, url, type, fileName, target).execute();
    }

    /**
     * Downloads url into target off the UI thread behind a progress dialog, then opens target
     * with ACTION_VIEW for type (a MIME type, or a file extension such as "pdf").
     */
    public static void downloadFile(final Context context, final String url, final String type, final String fileName,
                                    final File target) {
        new AsyncTask<Void, Void, Boolean>() {
            private ProgressDialog dialog;

            @Override
            protected void onPreExecute() {
                // The dialog is indeterminate and has no title, and onPostExecute dismisses it on
                // success and on failure alike.
                dialog = ProgressDialog.show(context, "", context.getString(R.string.please_wait), true);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // Runs on the task's worker thread, because Android throws
                // NetworkOnMainThreadException for network calls on the UI thread.
                return download(url, target);
            }

            @Override
            protected void onPostExecute(Boolean downloaded) {
                dialog.dismiss();
                // Auto-unboxed without risk: download only ever returns true or false.
                if (downloaded) {
                    openFile(context, type, fileName, target);
                } else {
                    Toast.makeText(context, context.getString(R.string.file_download_failed_message, fileName), Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Returns true only for an HTTP 200 response whose body was fully copied into target; any
     * other status or any exception gives false.
     */
    private static boolean download(String url, File target) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(Constants.TimeoutTwoMinutes);
            connection.setReadTimeout(Constants.TimeoutTwoMinutes);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Utility.logError(Constants.LogTag.General, String.format("Download of %s failed with HTTP %d", url, connection.getResponseCode()));
                connection.disconnect();
                return false;
            }

            InputStream in = connection.getInputStream();
            OutputStream out = null;
            try {
                out = new FileOutputStream(target);
                // read returns -1 at the end of the stream and may fill only part of the 8 KB
                // buffer, so only count bytes are written each time.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // Runs whether or not the copy threw: the output is closed first, then the input,
                // then the connection; an exception still reaches the outer catch.
                if (out != null) {
                    out.close();
                }
                in.close();
                connection.disconnect();
            }
            return true;
        } catch (Exception e) {
            Utility.logError(Constants.LogTag.General, String.format("Download of %s failed: %s", url, e.toString()));
            if (connection != null) {
                connection.disconnect();
            }
            // Removes the partly written file so that a failed download leaves no truncated copy
            // behind.
            target.delete();
            return false;
        }
    }

    private static void openFile(Context context, String type, String fileName, File file) {
        // Lower-casing with Locale.US avoids locale rules such as Turkish dotless i. "PDF" becomes
        // "pdf", which maps to "application/pdf"; a full MIME type such as "application/pdf"
        // matches no extension, so type itself is used.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(type.toLowerCase(Locale.US));
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(file), mimeType != null ? mimeType : type);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Thrown when no installed app handles this type.
            Toast.makeText(context, context.getString(R.string.no_viewer_for_file_message, fileName), Toast.LENGTH_SHORT).show();
        }
    }
}
