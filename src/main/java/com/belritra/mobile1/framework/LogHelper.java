/*
 * Writes stop-lifecycle, scan, service and login events as info lines through SLF4J, each built
 * from a "Stop (PKey = n)  : " prefix, an action keyword and a formatted detail. It also builds a
 * diagnostic report. createLogFile writes device information, filtered logcat output and the text
 * of the files in the log directory into one file, then zips it. sendLogEmail calls createLogFile
 * and, if the zip exists, opens a share chooser on the current activity's UI thread with the zip
 * attached. The methods share no fields, only the paths returned by Utility.Storage.
 */
package com.belritra.mobile1.framework;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.belritra.mobile1.R;
import com.belritra.mobile1.activities.ETrackApp;
import com.belritra.mobile1.model.AuthenticationToken;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.transactions.ShipmentItemConditionTransaction;
import com.belritra.mobile1.model.data.transactions.StopServiceStatusTransaction;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.LoggerFactory;

public class LogHelper {

    /**
     * Size in bytes of both the copy buffer and the buffered input stream used when zipping.
     */
    private static final int BUFFER = 2048;

    /**
     * Messages that Utility.isNullOrEmpty rejects are dropped. Otherwise a newline goes to the
     * logger named "" first, so each entry is set apart by a blank line, and then the message goes
     * out under the given tag.
     */
    public static void logInfoWithFormatting(String tag, String msg) {
        if (!Utility.isNullOrEmpty(msg)) {
            LoggerFactory.getLogger("").info("\n");
            LoggerFactory.getLogger(tag).info(msg + "\n");
        }
    }

    /**
     * For example, pKey 42 yields "Stop (PKey = 42)  : Arrive : Contractor arrived at stop 42";
     * stop must be non-null.
     */
    public static void logDriverArrival(Stop stop) {
        String msg = formatStopPKey(stop.pKey) + "Arrive : " + String.format("Contractor arrived at stop %d", stop.pKey);
        logInfoWithFormatting("ETrack_StopLifecycle", msg);
    }

    /**
     * Shared prefix so lifecycle lines can be grouped by stop key; note the two spaces before the
     * colon.
     */
    private static String formatStopPKey(long stopPKey) {
        return "Stop (PKey = " + String.valueOf(stopPKey) + ")  : ";
    }

    public static void logDriverUnArrival(Stop stop) {
        String msg = formatStopPKey(stop.pKey) + "UnArrive : " + String.format("Contractor un-arrived at stop %d", stop.pKey);
        logInfoWithFormatting("ETrack_StopLifecycle", msg);
    }

    /**
     * The message text comes from a string resource, with the contractor id as its only format
     * argument.
     */
    public static void logDriverLoggedInSuccessfully(AuthenticationToken authToken) {
        String msg = "SuccessAuthentication : " +
                String.format(Utility.getResourceString(R.string.log_msg_driver_login_success), authToken.contractorId);
        logInfoWithFormatting("ETrack_AuthenticatorActivity", msg);
    }

    /**
     * For example, stop 7, barcode "ABC" and 2 matches give "... SuccessScan : Scanned at stop 7
     * with barcode 'ABC' which matched 2 item(s)".
     */
    public static void logScanEvent(long stopPKey, String barcodeText, int matchingItems) {
        String msg = formatStopPKey(stopPKey) +
                "SuccessScan : " + String.format("Scanned at stop %d with barcode '%s' which matched %d item(s)",
                stopPKey, barcodeText, matchingItems);

        logInfoWithFormatting("ETrack_StopLifecycle", msg);
    }

    public static void logPalletScanEvent(long stopPKey, String barcodeText) {
        String msg = formatStopPKey(stopPKey) + "SuccessScan : " +
                String.format("Scanned pallet '%s' at stop %d", barcodeText, stopPKey);

        logInfoWithFormatting("ETrack_StopLifecycle", msg);
    }

    public static void logSingleItemScan(long stopPKey, long shipmentItemId) {
        String msg = formatStopPKey(stopPKey) +
                "SuccessScan : " + String.format("Scanned an item " +
                "'%d' at stop '%d'", shipmentItemId, stopPKey);
        logInfoWithFormatting("ETrack_StopLifecycle", msg);
    }

    /**
     * Uses the same SuccessScan keyword as a real scan, so only the detail text tells an un-scan
     * apart.
     */
    public static void logUnScanUsingConfirmButton(long stopPKey, long shipmentItemId) {
        String msg = formatStopPKey(stopPKey) + "SuccessScan : " +
                String.format("Un-scanned at stop %d for item '%d' using un-confirm button", stopPKey, shipmentItemId);
        logInfoWithFormatting("ETrack_StopLifecycle", msg);
    }

    /**
     * getExceptionType() must not return null, because its description is read directly.
     */
    public static void logItemCondition(long stopPKey, ShipmentItemConditionTransaction itemCondition) {
        String msg = formatStopPKey(stopPKey) + "SaveItemCondition : " + String.format("Added item condition for item (PKey = %d) with description %s",
                itemCondition.shipmentItemPKey, itemCondition.getExceptionType().description);
        logInfoWithFormatting("ETrack_StopLifecycle", msg);
    }

    public static void logStopException(String stopExceptionDescription, long stopPKey) {
        String msg = formatStopPKey(stopPKey) + "SaveStopException : " +
                String.format("Stop Exception of type %s added at stop %d", stopExceptionDescription, stopPKey);
        logInfoWithFormatting("ETrack_StopLifecycle", msg);
    }

    public static void logStopComplete(long stopPKey) {
        String msg = formatStopPKey(stopPKey) + "CompleteStop : Stop was complete";
        logInfoWithFormatting("ETrack_StopLifecycle", msg);
    }

    /**
     * markedAsDone picks both the keyword and the wording: true gives "ServiceDone : Service (PKey
     * = n) was performed", false gives "ServiceNotDone" and "not performed". The boxed stopPKey is
     * unboxed into formatStopPKey's long, so it must be non-null.
     */
    public static void logServicePerformed(Long stopPKey, StopServiceStatusTransaction serviceStatusTransaction) {
        String action = serviceStatusTransaction.markedAsDone ? "ServiceDone" : "ServiceNotDone";
        String serviceMessage = serviceStatusTransaction.markedAsDone ? "performed" : "not performed";
        String msg = formatStopPKey(stopPKey) + action + " : " + String.format("Service (PKey = %d) was %s",
                serviceStatusTransaction.servicePKey, serviceMessage);
        logInfoWithFormatting("ETrack_StopLifecycle", msg);
    }

    /**
     * zipFilePath holds the plain log path from getLogFilePath, not the zip path. Sections are
     * written in a fixed order with dashed separators: system information, logcat lines, custom
     * log files. An IOException before zipping skips the zip step and is only logged.
     */
    public static void createLogFile() {
        try {
            String zipFilePath = Utility.Storage.getLogFilePath();
            FileWriter fileWriter = new FileWriter(new File(zipFilePath));
            fileWriter.write(getSystemInformation().toString());
            fileWriter.write("----------------------------------------\n\n");
            appendSystemLog(fileWriter);
            fileWriter.write("----------------------------------------\n\n");
            appendCustomLog(fileWriter);
            fileWriter.write("----------------------------------------\n\n");
            // The writer must be flushed and closed before zipping so the zip reads the complete
            // text.
            fileWriter.flush();
            fileWriter.close();

            zipETrackLogFile(zipFilePath);

        } catch (IOException e) {
            Utility.logException("ETrack_SystemInformation", e);
        }
    }

    /**
     * The report and zip are rebuilt on every call; if no zip file exists at the zipped path
     * afterwards, nothing is shown.
     */
    public static void sendLogEmail(final String customText) {
        createLogFile();
        final String zipLogFilePath = Utility.Storage.getZippedLogFilePath();
        File file = new File(zipLogFilePath);
        if (file.exists()) {

            // The activity must be non-null; the chooser and the fallback toast both need it and
            // run on its UI thread.
            final Activity currentActivity = ETrackApp.getCurrentActivity();
            currentActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // The email body repeats the system information, with customText appended
                        // directly and no separator.
                        StringBuilder systemInformation = getSystemInformation();
                        systemInformation.append(customText);

                        Intent sendLogIntent = new Intent(Intent.ACTION_SEND)
                                .setType("plain/text")
                                .putExtra(android.content.Intent.EXTRA_EMAIL, Settings.getInstance().getLogRecipients())
                                .putExtra(android.content.Intent.EXTRA_SUBJECT, String.format("%s: %s", currentActivity.getString(R.string.email_subject), Settings.getInstance().getDriverId()))
                                .putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + zipLogFilePath))
                                .putExtra(Intent.EXTRA_TEXT, systemInformation.toString());

                        currentActivity.startActivity(Intent.createChooser(sendLogIntent, currentActivity.getString(R.string.send_log_title)));

                    } catch (Throwable e) {
                        // Any Throwable, for example no app able to handle the chooser, ends here
                        // with a short toast and a printed stack trace.
                        Toast.makeText(currentActivity, currentActivity.getString(R.string.no_email_client), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Writes one entry holding the given file into the zip at getZippedLogFilePath, replacing any
     * earlier zip, and copies it in BUFFER-sized chunks until read returns -1. Closing out
     * finishes the entry and the archive.
     */
    private static void zipETrackLogFile(String zipFilePath) throws IOException {
        BufferedInputStream origin;
        FileOutputStream dest = new FileOutputStream(Utility.Storage.getZippedLogFilePath());
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                dest));
        byte data[] = new byte[BUFFER];

        FileInputStream fi = new FileInputStream(zipFilePath);
        origin = new BufferedInputStream(fi, BUFFER);

        // The entry name is the last path segment, for example ".../logs/etrack.txt" becomes
        // "etrack.txt". With no slash, lastIndexOf gives -1, so the whole path is used.
        ZipEntry entry = new ZipEntry(zipFilePath.substring(zipFilePath.lastIndexOf("/") + 1));
        out.putNextEntry(entry);
        int count;

        // Only count bytes are written because the last chunk is usually shorter than the buffer.
        while ((count = origin.read(data, 0, BUFFER)) != -1) {
            out.write(data, 0, count);
        }
        origin.close();
        out.close();
    }

    /**
     * The LinkedHashMap keeps SystemInformation's insertion order, so lines come out as "key:
     * value" in that order. A StringBuilder is returned so callers such as sendLogEmail can append
     * to it.
     */
    public static StringBuilder getSystemInformation() {
        LinkedHashMap<String, String> systemInformation = SystemInformation.getSystemInformation();
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : systemInformation.entrySet()) {
            builder.append(String.format("%s: %s\n", entry.getKey(), entry.getValue()));
        }
        return builder;
    }

    private static void appendSystemLog(FileWriter writer) {

        Process process;
        try {
            // -d dumps the current buffer and exits instead of streaming, and -v time adds
            // timestamps. The specs set ActivityManager to warning and above and
            // com.belritra.mobile1 to debug and above.
            process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time", "ActivityManager:W", "com.belritra.mobile1:D"});
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;

            // keep only error output and database lines from logcat
            while ((line = bufferedReader.readLine()) != null) {
                // String.matches must cover the whole line, so the surrounding (.*) turn each
                // pattern into a substring test.
                if (line.matches("(.*)System.err(.*)") || line.matches("(.*)SQLiteDatabase(.*)")) {
                    writer.write(String.format("%s\n", line));
                }
            }

            bufferedReader.close();

        } catch (IOException e) {
            Utility.logException("ETrack_SystemInformation", e);
        }
    }

    /**
     * Copies each file in the log directory line by line, normalising line endings to '\n', in
     * whatever order listFiles returns. A null listing, such as a missing directory, writes
     * nothing. An IOException stops the loop, so later files are skipped.
     */
    private static void appendCustomLog(FileWriter writer) {
        String etrackLogFilePath = Utility.Storage.getLogDirectory();
        File etrackLogFileFodler = new File(etrackLogFilePath);
        File[] files = etrackLogFileFodler.listFiles();
        if (files == null) {
            return;
        }
        try {
            for (File file : files) {
                BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    writer.write(String.format("%s\n", line));
                }
                bufferedReader.close();

            }
        } catch (IOException e){
            Utility.logException("ETrack_SystemInformation", e);
        }
    }

}
