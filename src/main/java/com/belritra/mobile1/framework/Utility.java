/*
 * Static helpers shared across the app: number and date formatting, network checks, logging,
 * resource lookup, and on-device file storage. Formatting, time and resource helpers reach the
 * application through ETrackApp.getApp(), so they need the app object to exist first. Logging
 * sends every message both to the Crashlytics log and to an SLF4J logger named by the caller's
 * tag. The nested Storage class roots every path at the app's external files directory and builds
 * the image, signature and log folders under it. isOnline goes through canConnectToInternet before
 * making a request to the server.
 */
package com.belritra.mobile1.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.belritra.mobile1.R;
import com.belritra.mobile1.activities.BaseActivity;
import com.belritra.mobile1.activities.ETrackApp;
import com.belritra.mobile1.activities.RoutesActivity;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.ServiceResponse;
import com.belritra.mobile1.model.data.transactions.ImageTransaction;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

public final class Utility {

    /**
     * Unit sizes in milliseconds, used by getTimeDifference to turn a raw Date difference into
     * whole units.
     */
    private static final long seconds = 1000L;
    private static final long minutes = seconds * 60;
    private static final long hours = minutes * 60;
    private static final long days = hours * 24;
    /**
     * Pattern for parseDateString; the trailing Z expects a numeric offset such as -0500 right
     * after the seconds.
     */
    private static final String UtcDateFormat = "yyyy-MM-dd HH:mm:ssZ";

    public static String format(double value, int decimalPlaces) {

        // Whole numbers print with no decimal point, so format(2.0, 2) gives "2". Other values are
        // rounded first, so format(1.2345, 2) gives "1.23".
        return ((value) == (long) (value) ) ?
                String.format("%d", (long) (value)) :
                String.format("%s", Utility.round(value, decimalPlaces));
    }

    public static String updateTitle(final CharSequence text) {
        // The four leading spaces indent action bar titles; subtitles get six.
        return "    " + text;
    }

    public static String updateSubTitle(final CharSequence text) { return "      " + text; }

    public static boolean isNullOrEmpty(String value) {
        // The literal text "null" (after trimming) also counts as empty. The match is
        // case-sensitive, so "NULL" does not.
        return value == null || value.trim().isEmpty() || value.trim().equals("null");
    }


    public static String fileDateFormat(Date displayDate) {
        // Underscore-separated stamp for file names, in the default time zone and locale.
        return new SimpleDateFormat("yyyy_MM_dd_hh_mm_ss").format(displayDate);
    }

    public static String displayDateTimeFormat(Date displayDate) {
        return String.format("%s", DateFormat.format("MMM dd, hh:mm a", displayDate));
    }

    public static String displayDateTime12hrFormat(Date displayDate) {
        return new SimpleDateFormat("MM/dd/yyyy hh:mm a").format(displayDate);
    }

    public static String displayTimeFormat(Date displayDate) {
        // The time pattern follows the device's 12/24-hour setting through the application
        // context.
        return DateFormat.getTimeFormat(ETrackApp.getApp().getApplicationContext()).format(displayDate);
    }

    public static String displayDateFormat(Date displayDate) {
        return DateFormat.getDateFormat(ETrackApp.getApp().getApplicationContext()).format(displayDate);
    }

    public static String formatSameDayTime(Date time) {
        // A null time gives an empty string rather than throwing.
        return time == null ? "" : DateUtils.isToday(time.getTime())
                ? displayTimeFormat(time)  // display time only if the date is equal to the current date
                : displayDateTimeFormat(time);  // display date time if the date is not equal to the current date
    }

    /**
     * Creates a timestamp string in .NET ticks from the supplied date.
     *
     * @param dateTime the date to convert
     */

    public static String getTimestampFrom(Date dateTime) {

        // Offset in 100-ns ticks between the .NET epoch and the Unix epoch. Unix time 0 ms becomes
        // 621355968000000000, and each extra millisecond adds 10000.
        long differenceBetweenMSFTAndUNIXTicks = 621355968000000000L;
        long ticksPerMillisecond = 10000L;

        return String.valueOf((dateTime.getTime() * ticksPerMillisecond) + differenceBetweenMSFTAndUNIXTicks);
    }

    public static String getCurrentTimestamp() {
        return getTimestampFrom(new Date());
    }


    public static boolean canConnectToInternet() {
        ConnectivityManager cm = (ConnectivityManager) ETrackApp.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null result means there is no active network; being connected only shows a link
        // exists, not that the server is reachable.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static boolean isOnline() {
        boolean status = false;

        // Only calls the server when a network is up. Any failure, including a timeout or an
        // unparsable reply, leaves status false.
        if (canConnectToInternet()) {
            try {
                RestHelper rh = new RestHelper();

                // Passes TimeoutThirtySeconds to the helper's timeout before the request to the
                // server's noop endpoint.
                rh.setTimeOut(Constants.TimeoutThirtySeconds);

                WebResponse response;
                response = rh.Get("noop/", false);

                ServiceResponse r = new ServiceResponse(response.responseText);
                // The result is the success flag from the parsed ServiceResponse body, not just
                // whether the HTTP call returned.
                status = r.getIsSucceeded();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return status;

    }

    public static boolean isCameraPresent() {
        return Camera.getNumberOfCameras() > 0;
    }

    public static TimeZone getDeviceTimeZone() {
        return TimeZone.getDefault();
    }


    public static Date parseDateString(String date) {
        Date parsedDate = null;
        // Null, blank or "null" input returns null without trying to parse.
        if (!isNullOrEmpty(date)) {
            try {
                parsedDate = new SimpleDateFormat(UtcDateFormat).parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
                Utility.logError("ETrack_Utility", String.format("Unable to parse date string (%s)", date));
            }
        }
        return parsedDate;
    }

    /**
     * Same as getTimeDifference but ignores which date came first.
     */
    public static long getAbsoluteTimeDifference(Date fromDate, Date toDate, TimeIntervalUnit timeUnit) {
        return Math.abs(getTimeDifference(fromDate, toDate, timeUnit));
    }

    public static long getTimeDifference(Date fromDate, Date toDate, TimeIntervalUnit timeUnit) {

        long timeDifference = 0;
        if (fromDate != null && toDate != null) {
            // Positive when fromDate is later. Integer division truncates toward zero, so 90
            // minutes in Hours gives 1.
            timeDifference = fromDate.getTime() - toDate.getTime();
            // A unit with no matching case returns the raw millisecond difference.
            switch (timeUnit) {
                case Seconds:
                    timeDifference = timeDifference / seconds;
                    break;
                case Minutes:
                    timeDifference = timeDifference / minutes;
                    break;
                case Hours:
                    timeDifference = timeDifference / hours;
                    break;
                case Days:
                    timeDifference = timeDifference / days;
                    break;
            }
        }
        return timeDifference;
    }

    public static String getResourceString(int resourceId) {
        return ETrackApp.getApp().getResources().getString(resourceId);
    }

    public static String getResourcePluralString(int resourceId, int count){
        // count is passed twice: once to pick the plural form and once to fill the format
        // argument, so 3 can yield a "3 ..." form and 1 the singular.
        return ETrackApp.getApp().getResources().getQuantityString(resourceId, count, count);
    }

    public static int getResourceColor(int resourceId){
        return ETrackApp.getApp().getResources().getColor(resourceId);
    }

    public static Date getDateWithoutTime( Date date ){
        // Uses the default time zone, so "midnight" is the device's local midnight.
        Calendar dateCal = Calendar.getInstance();
        {
            dateCal.setTime( date );
            dateCal.set( Calendar.HOUR_OF_DAY, 0 );
            dateCal.set( Calendar.MINUTE, 0 );
            dateCal.set( Calendar.SECOND, 0 );
            dateCal.set( Calendar.MILLISECOND, 0 );
        }

        return dateCal.getTime();
    }

    public static int CompareDatesWithoutTime(Date date1, Date date2){
        // Returns negative, zero or positive like compareTo; two times on the same local day
        // compare as 0.
        return getDateWithoutTime(date1).compareTo(getDateWithoutTime(date2));
    }


    public static void logInfo(String tag,String info) {
        // Empty or "null" info is dropped entirely, unlike logError, which always logs.
        if (!Utility.isNullOrEmpty(info)) {
            Crashlytics.log(info);
            LoggerFactory.getLogger(tag).info(info);
        }
    }

    public static void logError(String tag,String error) {
        Crashlytics.log(error);
        LoggerFactory.getLogger(tag).error(error);
    }

    public static void logException(String tag,Exception ex) {
        // Passing a null message skips the caller-text line in the overload below.
        logException(tag, ex, null);
    }

    public static void logException(String tag,Exception ex, String message) {

        // The log text is the optional message, then the exception message, then each stack frame
        // on its own line. A null ex throws before anything is logged.
        StringBuilder error = new StringBuilder();

        if (message != null) {
            error.append(message);
            error.append("\n");
        }

        if (ex.getMessage() != null) {
            error.append(ex.getMessage());
            error.append("\n");
        }

        error.append(TextUtils.join("\n", ex.getStackTrace()));
        Crashlytics.log(error.toString());
        LoggerFactory.getLogger(tag).error(error.toString());

    }

    public static boolean IsSameAsDeviceTimeZone(TimeZone timeZone) {
        boolean isSameAsDeviceTimeZone = true;
        TimeZone deviceTimezone = Utility.getDeviceTimeZone();
        // Only raw offsets and DST amounts are compared, not zone IDs. A null timeZone throws
        // NullPointerException here.
        if (timeZone.getRawOffset() == deviceTimezone.getRawOffset()) {
            if (timeZone.useDaylightTime() && deviceTimezone.useDaylightTime()) {
                // Both zones observe DST, so they match only if they shift by the same amount.
                isSameAsDeviceTimeZone = (timeZone.getDSTSavings() == deviceTimezone.getDSTSavings());
            }
            else{
                // Only one of the two zones may use daylight time here
                isSameAsDeviceTimeZone = !(timeZone.useDaylightTime() || deviceTimezone.useDaylightTime());
            }
        }
        else{
            // Different raw offsets can never match, whatever their DST rules.
            isSameAsDeviceTimeZone = false;
        }
        return isSameAsDeviceTimeZone;
    }

    public static boolean isLoggedIn() {
        // Logged-in state means only that Settings holds an auth token; the token is not checked
        // with the server.
        return Settings.getInstance().hasAuthToken();
    }


    public static String getNullableString(JSONObject jsonData, String name) throws JSONException
    {
        // A missing key and a JSON null both come back as Java null instead of the text "null".
        return jsonData.isNull(name)?null:jsonData.getString(name);
    }

    /**
     * @return True if the compareDate is after sourceDate
     */

    public static boolean isDateBefore(Date sourceDate, Date compareDate) {
        // Equal dates give diff 0 and so return false; either argument being null throws.
        long diff = compareDate.getTime() - sourceDate.getTime();
        if (diff > 0) {
            return true;
        } else {
            return false;
        }

    }

    public static void goToDashBoardActivityClearTop(Activity currentActivity, IStop stop) {
        // Opens the routes screen with the stop's details, flagged to jump on to that stop's
        // detail.
        Intent intent = new Intent(currentActivity, RoutesActivity.class);
        BaseActivity.addStopInformationToIntent(intent, stop);
        intent.putExtra("goto-stop-detail", true);
        // setFlags replaces any flags already on the intent. With CLEAR_TOP, an existing
        // RoutesActivity in the task is brought forward and the activities above it are closed.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("routePKey", stop.getRoutePKey());
        currentActivity.startActivity(intent);
    }

    public static class Storage {

        private static String getStoragePath() {
            // Every Storage path is built under this app-specific external directory.
            return ETrackApp.getApp().getExternalFilesDir(null).getPath();
        }

        public static File getFile(String childFileName) {
            return new File(getStoragePath(), childFileName);
        }

        public static String getMapDirectory() {
            return getPath(getStoragePath(), "images/routeMaps");
        }

        public static String getFeedbackImageDirectory() {
            return getPath(getStoragePath(), "images/feedback");
        }

        public static String getFeedbackImageTempDirectory() {
            return getPath(getStoragePath(), "images/feedback/temp");
        }

        public static String getExceptionImageDirectory() {
            return getPath(getStoragePath(), "images/exceptions");
        }

        public static String getSignatureImageDirectory() {
            return getPath(getStoragePath(), "images/signatures");
        }

        public static String getContractorIdCardDirectory() {
            return getPath(getStoragePath(), "images/idCard");
        }

        public static String getSignatureImageProcessedDirectory() {
            return getPath(getStoragePath(), "images/signatures/processed");
        }

        public static String getLogDirectory() {
            return getPath(getStoragePath(), "sysLog");
        }

        public static String getLogFilePath() {
            return getPath(getStoragePath(), String.format("eTrackLog_%s.txt", Settings.getInstance().getDriverId()));
        }

        public static String getZippedLogFilePath() {
            return getPath(getStoragePath(), String.format("eTrackLog_%s.zip", Settings.getInstance().getDriverId()));
        }

        public static String getContractorSignatureImageFilePath() {
            return getPath(getSignatureImageDirectory(), String.format("contractor_%s.png", Settings.getInstance().getDriverId()));
        }

        public static Boolean hasContractorSignature() {
            return new File(getContractorSignatureImageFilePath()).exists();
        }

        public static void deleteContractorSignature() {
            new File(getContractorSignatureImageFilePath()).delete();
        }

        public static String getPath(String... paths) {

            // No segments returns null rather than an empty path.
            if (paths.length == 0)
                return null;

            File currentPath = new File(paths[0]);

            // Each later segment is joined as a child of the path so far, so getPath("/base",
            // "images/feedback") gives "/base/images/feedback".
            for (int i = 1; i < paths.length; ++i)
                currentPath = new File(currentPath, paths[i]);

            return currentPath.getPath();
        }

        public static void createDirectories() {

            // mkdirs also creates missing parents such as the shared images folder.
            new File(getMapDirectory()).mkdirs();
            // mkdir creates only the last level, so it relies on the storage root already
            // existing.
            new File(getLogDirectory()).mkdir();
            new File(getChecklistImageDirectory()).mkdirs();
            new File(getExceptionImageDirectory()).mkdirs();
            new File(getSignatureImageDirectory()).mkdirs();
            new File(getSignatureImageProcessedDirectory()).mkdirs();
            new File(getShipmentPhotosDirectory()).mkdirs();
            new File(getShipmentPhotosProcessedDirectory()).mkdirs();
            new File(getFeedbackImageDirectory()).mkdirs();
            new File(getFeedbackImageTempDirectory()).mkdirs();

            new File(getContractorIdCardDirectory()).mkdirs();
        }

        public static void deleteDirectories() {

            // The processed shipment folder holds per-stop subfolders, so only it is deleted
            // recursively.
            deleteDirectory(new File(getShipmentPhotosProcessedDirectory()), true);

            // Non-recursive deletes remove plain files only; a subfolder with content, and so its
            // parent, is left in place.
            deleteDirectory(new File(getSignatureImageProcessedDirectory()), false);

            deleteDirectory(new File(getMapDirectory()), false);

            deleteDirectory(new File(getFeedbackImageTempDirectory()), false);

            // Log files are removed here; their folders are left for the next run.
            new File(getLogFilePath()).delete();

            new File(getZippedLogFilePath()).delete();
        }

        public static String getLogFilePattern() {
            // The %d placeholder is kept literally in the returned path and is not filled here.
            return getPath(getLogDirectory(), "eTrackLog_%d.txt");
        }

        public static String getChecklistImageDirectory() {
            return getPath(getStoragePath(), "images/checklist");
        }

        public static String getChecklistSignatureImageProcessedDirectory() {
            // Resolves to the same folder as getSignatureImageProcessedDirectory; the next method
            // matches getSignatureImageDirectory in the same way.
            return getPath(getStoragePath(), "images/signatures/processed");
        }

        public static String getChecklistSignatureImageDirectory() {
            return getPath(getStoragePath(), "images/signatures");
        }

        public static String getShipmentPhotosDirectory() {
            return getPath(getStoragePath(), "images/shipmentPhotos");
        }

        public static String getShipmentPhotosProcessedDirectory() {
            return getPath(getStoragePath(), "images/shipmentPhotos/processed");
        }

        public static String getShipmentPhotosDirectory(String stopPKey) {
            // Plain string concatenation with a trailing separator; the folder is not created
            // here.
            return getShipmentPhotosDirectory() + File.separator + stopPKey + File.separator;
        }

        //This method will get the process Image Directory for a stop.
        public static String getShipmentPhotosProcessedDirectory(String stopPKey) {
            File processedStopImageDirectory = new File(getShipmentPhotosProcessedDirectory(), stopPKey);
            // Returns null when the stop has no processed folder yet, meaning no photos have been
            // moved for it.
            return (processedStopImageDirectory.exists())?processedStopImageDirectory.getPath():null;
        }

        public static void moveSignatureImageToProcessedDir(ImageTransaction image) {

            // Here image.filePath is a name relative to the signature folder. Shipment photos
            // below use it as a full path instead.
            File imageSource = new File(getSignatureImageDirectory(), image.filePath);
            File imageTarget = new File(getSignatureImageProcessedDirectory(), image.filePath);

            // A failed move is only logged; the file stays in its source folder and nothing is
            // thrown.
            if (!imageSource.renameTo(imageTarget))
                Utility.logError("ETrack_ImageService", String.format("Could not move the file %s to the processed folder.", imageSource.getPath()));
        }

        // Make sure the per-stop folder exists before moving the photo into it.
        public static void moveShipmentPhotosToProcessedDir(String stopPKey, ImageTransaction image) {

            File imageSource = new File(image.filePath);
            File imageDirectoryTarget = new File(getShipmentPhotosProcessedDirectory(), stopPKey);

            if (!imageDirectoryTarget.exists()) {
                imageDirectoryTarget.mkdirs();
            }
            // Only the file name is kept, so the photo lands directly in the per-stop processed
            // folder.
            File imageTarget = new File(imageDirectoryTarget.getPath(), imageSource.getName());

            if (!imageSource.renameTo(imageTarget))
                Utility.logError("ETrack_ImageService", String.format("Could not move the source '%s' to the processed folder.", imageSource.getPath()));
        }

        public static void deleteDirectory(File directoryToDelete, boolean isRecursive) {

            File[] allFiles = directoryToDelete.listFiles();

            // listFiles returns null for a missing path or a non-directory, in which case nothing
            // is deleted.
            if (allFiles != null) {

                for (File file : allFiles) {

                    // Without recursion, File.delete on a non-empty subdirectory fails silently
                    // and that subdirectory stays.
                    if (file.isDirectory() && isRecursive) {
                        deleteDirectory(file, true);
                    }
                    file.delete();
                }
                // The folder itself is removed last, and only once it is empty.
                directoryToDelete.delete();
            }
        }

        public static ArrayList<String> getFilesAtPath(String filePath) {

            ArrayList<String> fileList = new ArrayList<>();

            File dir = new File(filePath);
            // A missing folder is created and an empty list returned.
            if (!dir.exists())
                dir.mkdirs();
            else {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        fileList.add(f.getAbsolutePath());
                    }
                }
            }

            return fileList;
        }

        public static void renameFiles(String currentPath, String textToReplace, String replaceWith) {
            try {
                // currentPath is relative to the storage root.
                File[] listOfFiles = new File(Utility.Storage.getPath(Utility.Storage.getStoragePath(), currentPath)).listFiles();
                if (listOfFiles != null) {
                    for (File file : listOfFiles) {
                        // Every occurrence of the text in the path is replaced; for example
                        // stop_1.png with "stop_" and "ex_" becomes ex_1.png. The rename result is
                        // ignored.
                        if (file.getPath().contains(textToReplace))
                            file.renameTo(new File(file.getPath().replace(textToReplace, replaceWith)));
                    }
                }
            } catch (Exception ex) {
                // Errors are logged rather than thrown, so one failure stops the loop but not the
                // caller.
                Utility.logError("ETrack_Upgrade", "Problem in renaming stop exception image: " + ex.getMessage());
            }
        }
    }


    public static void setStatusBarDefaultColor(Window window, Context context) {
        setStatusBarColor(window, context, R.color.xpo_dark_red);
    }

    public static void setStatusBarColor(Window window, Context context, int colorId) {
        // Status bar coloring exists only from API 21; on older devices this does nothing.
        if (Build.VERSION.SDK_INT >= 21) {
            // The window must draw the system bar background and must not be translucent, or the
            // color set below would not show.
            window.addFlags(
                    WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(context, colorId));
        }
    }

    public static void setStatusBarActionColor(Window window, Context context) {
        setStatusBarColor(window, context, R.color.xpo_dark_blue);
    }

    public static void showLongToast(Activity activity, String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    public static void showShortToast(Activity activity, String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    public static Drawable getCornerDrawable(int drawableColor){
        Drawable corner = ETrackApp.getApp().getResources().getDrawable(R.drawable.corner);
        // SRC_ATOP tints the corner shape's visible pixels with the given color resource.
        corner.setColorFilter(ETrackApp.getApp().getResources().getColor(drawableColor), PorterDuff.Mode.SRC_ATOP);
        return corner;
    }

    public static void hideKeyboard(Activity activity){
        View view = activity.getCurrentFocus();
        // With no focused view there is no window token, so nothing is hidden.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static double round(double value, int places) {
        // Negative places are rejected with IllegalArgumentException.
        if (places < 0) throw new IllegalArgumentException();

        // Scales, rounds half up, then scales back: 1.2345 with 2 places becomes 123.45, then 123,
        // then 1.23.
        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    public static String getSortedString(List<Long> values) {
        // Sorts a copy, so the caller's list keeps its order.
        Long[] isaArray = new Long[values.size()];
        values.toArray(isaArray);
        Arrays.sort(isaArray);

        return getString(isaArray);
    }

    private static String getString(Long[] keys) {
        String val = "";

        for (Long key : keys) {
            // Every value is preceded by a space, so [9, 3, 5] becomes " 3 5 9" with a leading
            // space.
            val += " " + key.toString();
        }

        return val;
    }

    public static List<Long> join(List<Long> previousIsas, List<Long> nextIsas){
        // Builds a new list with previous values first; duplicates are kept and both inputs stay
        // unchanged.
        ArrayList<Long> isas = new ArrayList<>(previousIsas);
        isas.addAll(nextIsas);

        return isas;
    }

    public static List<Long> getValues(String str) {
        // Reverses getSortedString: " 3 5 9" splits into "", "3", "5", "9", and the blank tokens
        // are skipped.
        String[] isas = str.split(" ");
        List<Long> isaArray = new ArrayList<>();
        for (String isa : isas) {
            if (!isa.trim().equalsIgnoreCase("")) {
                // A non-numeric token throws NumberFormatException.
                isaArray.add(Long.valueOf(isa.trim()));
            }
        }
        return isaArray;
    }


}
