package com.belritra.mobile1.controls;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Builds a time picker that starts at minTime and does not go below it: a time of day before
 * minTime's is moved back up to minTime's while the user picks, so OK never reports an earlier
 * time. Only the time of day is compared, because UpdateEtaActivity puts the picked hour and
 * minute on today's date.
 */
public class ETrackTimePickerDialogBuilder {

    private Activity activity;
    private Date minTime;
    private TimePickerDialog.OnTimeSetListener listener;

    public ETrackTimePickerDialogBuilder(Activity activity, Date minTime, TimePickerDialog.OnTimeSetListener listener) {
        this.activity = activity;
        this.minTime = minTime;
        this.listener = listener;
    }

    public TimePickerDialog create() {
        Calendar minimum = Calendar.getInstance();
        minimum.setTime(minTime);
        final int minHour = minimum.get(Calendar.HOUR_OF_DAY);
        final int minMinute = minimum.get(Calendar.MINUTE);

        return new TimePickerDialog(activity, listener, minHour, minMinute, DateFormat.is24HourFormat(activity)) {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                if (hourOfDay * 60 + minute < minHour * 60 + minMinute) {
                    updateTime(minHour, minMinute);
                }
            }
        };
    }
}
