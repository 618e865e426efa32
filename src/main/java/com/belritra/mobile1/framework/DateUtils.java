/*
 * Converts dates to and from two string forms: a locale-dependent date-time text for passing dates
 * between screens, and a fixed UTC ISO-8601 text with milliseconds. A new formatter is made on
 * each call, so no formatter instance is shared between threads.
 */
package com.belritra.mobile1.framework;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateUtils {
    public final static Locale LOCALE = Locale.ENGLISH;

    /**
     * The trailing Z is a literal, so the text is correct only because both ISO methods set the
     * formatter's time zone to UTC.
     */
    private final static String ISODateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * Uses the device's default locale and time zone, so parseFromIntentString reads it back only
     * on a device with the same settings.
     */
    public static String toIntentString(Date date) {
        return DateFormat.getDateTimeInstance().format(date);
    }

    /**
     * An unparseable string prints the stack trace and returns null.
     */
    public static Date parseFromIntentString(String dateString) {
        Date date = null;
        try {
            date = DateFormat.getDateTimeInstance().parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * A null date returns null instead of throwing.
     */
    public static String toISOFormatString(Date date) {
        String dateString = null;

        if (date != null) {
            try {
                DateFormat isoDateFormatter = new SimpleDateFormat(ISODateFormat, DateUtils.LOCALE);
                isoDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                dateString = isoDateFormatter.format(date);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return dateString;
    }

    /**
     * Null input returns null, but an unparseable string such as "abc" logs the error and returns
     * the current time, so callers cannot tell a parse failure from a real value.
     */
    public static Date parseFromISOFormatString(String dateString) {
        if (dateString == null) {
            return null;
        }

        Date date;
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(ISODateFormat, DateUtils.LOCALE);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            date = simpleDateFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
            Utility.logError("ETrack_Utility", String.format("Unable to parse date string (%s)", dateString));
            date = Calendar.getInstance().getTime();
        }
        return date;
    }
}
