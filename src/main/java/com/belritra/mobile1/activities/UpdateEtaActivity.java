/*
 * Lets the user set a new arrival time and stay duration for one route stop, then queues the
 * resulting ETA/ETD update. The stop comes from RouteStore using the launching intent, and the
 * chosen arrival time is kept in selectedEtaTime. Done runs validation, then an optional
 * confirmation when the cascaded departure moves more than a day, then an optional service-window
 * or no-network warning. Only after those checks does the EtaService build requests, which the
 * StopService enqueues before the screen finishes. When opened from a popup notification, the
 * screen signals completion or re-registers that notification.
 */
package com.belritra.mobile1.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.model.StopViewModel;
import com.belritra.mobile1.controls.CombinedStopSummaryView;
import com.belritra.mobile1.controls.ETrackTimePickerDialogBuilder;
import com.belritra.mobile1.controls.EtrackAlertDialogBuilder;
import com.belritra.mobile1.controls.StopSummaryView;
import com.belritra.mobile1.framework.Analytic;
import com.belritra.mobile1.framework.NotificationCenter;
import com.belritra.mobile1.framework.RouteStore;
import com.belritra.mobile1.framework.TimeIntervalUnit;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.CombinedStop;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.StopEstimatedTimeUpdateRequest;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.services.EtaService;
import com.belritra.mobile1.services.StopService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class UpdateEtaActivity extends BaseActivity {

     static final int TIME_DIALOG_ID = 0;

    private IStop stop;
    /**
     * Stays null when the stop has no ETA and no time has been picked, which is what
     * validateInputs rejects. Only hour and minute come from the stop; the date is today.
     */
    private Calendar selectedEtaTime;
    /**
     * Held so onPause and onStop can dismiss the more-than-one-day confirmation.
     */
    private AlertDialog outsideServiceWindowAlert;
    /**
     * Holds the service-window or no-network warning, which is dismissed only in onDestroy.
     */
    private AlertDialog noNetworkAlert;
    /**
     * True only when the intent carries the popup flag set to true; it gates the completion
     * broadcast.
     */
    private boolean isEtaPopupOnScreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_eta);

        // Must run before InitializeUI, because every UI setup step reads stop.
        setData();
        InitializeUI();
        Analytic.sendScreenView("UpdateEtaActivity");
    }

    public void setData() {
        Intent intent = getIntent();
        stop = RouteStore.getInstance().getStopBy(intent);
        // hasExtra plus a false default means a missing extra and an explicit false are treated
        // the same.
        isEtaPopupOnScreen = intent.hasExtra("UPDATE_ETA_FROM_POPUP_NOTIFICATION") && intent.getBooleanExtra("UPDATE_ETA_FROM_POPUP_NOTIFICATION", false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        dismissAllDialogsOnUiThread();
    }

    @Override
    public void onPause() {
        super.onPause();
        dismissAllDialogsOnUiThread();
    }

    @Override
    public void onDestroy() {
        if (noNetworkAlert != null && noNetworkAlert.isShowing())
            noNetworkAlert.dismiss();
        super.onDestroy();
    }

    private void dismissAllDialogsOnUiThread(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(outsideServiceWindowAlert != null)
                    outsideServiceWindowAlert.dismiss();
            }
        });
    }

    private void InitializeUI() {
        setStopCardHeader();
        setServiceWindowBlock();
        setETA();
        setDuration();
        setHandlers();
        // Cascading is only offered when the stop already has an ETD.
        setCascadeOption();
    }


    private void setCascadeOption() {
        Switch cascadeSwitch = (Switch) findViewById(R.id.cascade_time_switch);
        View cascadeETABlock = findViewById(R.id.cascade_block);

        // Unchecking here guarantees tryUpdateEta reads false and never cascades for stops without
        // an ETD.
        if( !stop.hasEtd() ) {
            cascadeSwitch.setChecked(false);
            cascadeSwitch.setEnabled(false);
            cascadeETABlock.setVisibility(View.GONE);
        }
    }


    private void setHandlers() {
        Button updateEtaButton = (Button) findViewById(R.id.updateEtaDone);
        updateEtaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnDone();
            }
        });


        Button cancelButton = (Button) findViewById(R.id.update_eta_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling an update opened from a popup re-registers the stop's notification,
                // so the reminder is not lost.
                if(getIntent().hasExtra("UPDATE_ETA_FROM_POPUP_NOTIFICATION")
                        && getIntent().getBooleanExtra("UPDATE_ETA_FROM_POPUP_NOTIFICATION",false)) {
                    NotificationCenter.getInstance().registerNotificationForStop(stop);
                }
                finish();
            }
        });
    }


    private void broadcastEtaNotificationCompleted(){
        if(isEtaPopupOnScreen){
            LocalBroadcastManager.getInstance(ETrackApp.getApp()).sendBroadcast(new Intent("EtaNotificationComplete"));
        }
    }


    private void OnDone(){
        // A false result has already shown a toast, so nothing more happens here.
        if(validateInputs()){
            tryUpdateEta();
        }
    }

    private void tryUpdateEta(){
        String durationText = ((EditText) findViewById(R.id.stop_duration)).getText().toString();
        // An empty duration field counts as zero minutes, making ETD equal to ETA.
        int duration = Utility.isNullOrEmpty(durationText)? 0 : Integer.parseInt(durationText);
        boolean shouldCascadeSubsequentStops = ((Switch) findViewById(R.id.cascade_time_switch)).isChecked();
        // Cloned so that adding the duration does not shift selectedEtaTime, which is still passed
        // as the ETA.
        final Calendar etd = (Calendar)selectedEtaTime.clone();

        // For example, an ETA of 14:00 with a duration of 30 gives an ETD of 14:30.
        etd.add(Calendar.MINUTE, duration);

        if(shouldCascadeSubsequentStops) {
            // Falls back to the stop time when the stop has no previous ETD.
            Date oldDepartureTime = stop.getEtd() != null ? stop.getEtd() : stop.getStopTime();
            // For example, an old departure of 08:00 yesterday and a new ETD of 14:00 today are 30
            // hours apart, so the confirmation appears.
            boolean etdOffsetGreaterThanOneDay = Utility.getAbsoluteTimeDifference(etd.getTime(), oldDepartureTime, TimeIntervalUnit.Hours) > 24;

            if (etdOffsetGreaterThanOneDay) {
                Analytic.setData("Activity", "PastEtaWarnings", "UpdateEtaActivity", null);

                outsideServiceWindowAlert = new EtrackAlertDialogBuilder(this).setMessage(getString(R.string.eta_updated_offset_more_than_one_day_message))
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming continues to the warning checks with cascading kept
                                // on; choosing No just closes the dialog.
                                hasWarnings(selectedEtaTime, etd, true);
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .setCancelable(false)
                        .create();

                outsideServiceWindowAlert.show();
                // Returning here stops the flow; the dialog's Yes button carries it on.
                return;
            }
        }

        hasWarnings(selectedEtaTime, etd, shouldCascadeSubsequentStops);
    }


    private void hasWarnings(final Calendar eta, final Calendar etd, final boolean shouldCascadeSubsequentStops){
        // Stops without a service window never trigger the service-window warning.
        boolean etaOutsideServiceWindow = stop.hasServiceWindow() && !stop.isTimeWithinServiceWindow(selectedEtaTime);
        boolean isOutOfNetwork = !Utility.canConnectToInternet();

        if (etaOutsideServiceWindow || isOutOfNetwork) {
            String warningMessage;
            // Both conditions produce one dialog with the two messages separated by blank lines.
            if(etaOutsideServiceWindow && isOutOfNetwork)
                warningMessage = String.format("%s \n\n %s", getString(R.string.eta_outside_service_window), getString(R.string.etaUpdate_no_data_coverage));
            else
                warningMessage = etaOutsideServiceWindow ? getString(R.string.eta_outside_service_window) : getString(R.string.etaUpdate_no_data_coverage);

            noNetworkAlert = new EtrackAlertDialogBuilder(this).setMessage(warningMessage)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The warning is informational: OK still performs the update, and the
                            // dialog cannot be cancelled.
                            actuallyPerformEtaUpdate(eta, etd, shouldCascadeSubsequentStops);
                        }})
                    .create();
            noNetworkAlert.show();
        }
        else {
            actuallyPerformEtaUpdate(eta, etd, shouldCascadeSubsequentStops);
        }
    }



    private void actuallyPerformEtaUpdate(Calendar eta, Calendar etd, boolean shouldCascadeSubsequentStops) {
        // One timestamp is shared by the request building and the queueing, so both record the
        // same update time.
        Date updatedOn = Calendar.getInstance().getTime();
        List<StopEstimatedTimeUpdateRequest> requests = new EtaService().updateEtaEtd(stop, eta, etd, updatedOn, shouldCascadeSubsequentStops);
        new StopService().enqueueEtaUpdateRequests(requests, updatedOn);
        // Sent after the requests are queued, so listeners hear of completion only once the update
        // is in the queue.
        broadcastEtaNotificationCompleted();

        if(shouldCascadeSubsequentStops) {
            Analytic.setData("Activity", "CascadeUpdate", "UpdateEtaActivity", null);

            finish();
        }
        else {
            Analytic.setData("Activity", "SuccessUpdate", "UpdateEtaActivity", null);
            finish();
        }
    }
    private void setDuration() {
        EditText stopDurationEditText = (EditText) findViewById(R.id.stop_duration);

        Date eta = stop.getEta();
        Date etd = stop.getEtd();

        if (eta != null && etd != null) {
            // A zero or negative difference leaves the field empty, which tryUpdateEta treats as
            // zero minutes.
            Long difference = Utility.getTimeDifference(etd, eta, TimeIntervalUnit.Minutes);

            if (difference > 0) {
                stopDurationEditText.setText(difference.toString());
            }
        }

        // Three characters caps typed durations at 999 minutes.
        int maxLength = 3;
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(maxLength);
        stopDurationEditText.setFilters(FilterArray);
    }


    private void setETA() {
        EditText eta_time = (EditText) findViewById(R.id.eta_time_edit);

        // Marks a stored ETA that falls outside the stop's service window.
        if (stop.hasServiceWindow() && !stop.isETAWithinServiceWindow()) {
            eta_time.setTextColor(getResources().getColor(R.color.xpo_red)); // red
        }

        Date eta = stop.getEta();

        if (eta != null) {
            // Starting from the current instant, so the date is today and seconds and milliseconds
            // come from now; only hour and minute are copied from the stored ETA.
            selectedEtaTime = Calendar.getInstance();
            Calendar etaTime = Calendar.getInstance();
            etaTime.setTime(eta);

            selectedEtaTime.set(Calendar.HOUR_OF_DAY, etaTime.get(Calendar.HOUR_OF_DAY));
            selectedEtaTime.set(Calendar.MINUTE,   etaTime.get(Calendar.MINUTE));

            // For example, a stored ETA of 14:05 shows as 2:05 PM.
            eta_time.setText(new SimpleDateFormat("h:mm a").format(eta));
        }

        eta_time.setOnClickListener(textEditClickListener(this));
    }

    private View.OnClickListener textEditClickListener(final Activity activity) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Date minEta = new Date();
                Date eta = stop.getEta();

                // The picker's minimum is the stored ETA when that is now or later; otherwise it
                // is the current time.
                if(eta != null && !minEta.after(eta))
                    minEta = eta;

                //Hide keyboard
                Utility.hideKeyboard(activity);
                ETrackTimePickerDialogBuilder timePickerDialog = new ETrackTimePickerDialogBuilder(activity, minEta, mTimeSetListener);

                timePickerDialog.create().show();
            }

        };
    }

    private final TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // The picked time is placed on today's date.
            Calendar selectedTime = Calendar.getInstance();

            selectedTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
            selectedTime.set(Calendar.MINUTE, minute);

            // Calendar.HOUR gives 0 to 11, so midnight and noon both come back as 0.
            int hour = selectedTime.get(Calendar.HOUR);

            boolean validatedEta = validateEta(selectedTime);

            // A past time leaves the previous selectedEtaTime and the text unchanged.
            if(!validatedEta)
                return;

            selectedEtaTime = selectedTime;

            // For example, hourOfDay 0 and minute 7 display as 12:07 AM.
            if (hour == 0)
                hour = 12;

            ((EditText)findViewById(R.id.eta_time_edit)).setText(String.format("%d:%s %s", hour, addLeftPadding(selectedTime.get(Calendar.MINUTE)), getTimePredecessor(selectedTime) ));
        }
    };

    private String getTimePredecessor(Calendar selectedTime) {

        int AMorPM = selectedTime.get(Calendar.AM_PM);
        // Returns localized AM or PM text for the display string.
        return AMorPM == Calendar.AM ? getString(R.string.AM) : getString(R.string.PM);
    }

    public boolean validateEta(Calendar selectedTime) {
        boolean validateResult = false;

        // The time must be strictly after now, so re-checking on Done can fail if the chosen time
        // passed while the screen was open.
        if (selectedTime.getTime().after(Calendar.getInstance().getTime())) {
            validateResult = true;
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.eta_in_past_message), Toast.LENGTH_SHORT).show();
        }
        return validateResult;
    }

    private boolean validateInputs() {
        boolean validateResult = false;
        // Covers a stop with no ETA where the user never opened the picker.
        if(selectedEtaTime == null)
            Toast.makeText(getApplicationContext(), getString(R.string.eta_not_set_message), Toast.LENGTH_SHORT).show();
        else
            validateResult = validateEta(selectedEtaTime);

        return validateResult;
    }

    private static String addLeftPadding(int number){
        // Pads single digits, so 7 becomes "07" and 12 stays "12".
        return number >= 10 ? String.valueOf(number) : String.format("0%s", String.valueOf(number));
    }

    private void setServiceWindowBlock() {
        String formattedServiceWindow = stop.getFormattedServiceWindow();
        // With no formatted service window, the whole block is hidden.
        if (Utility.isNullOrEmpty(formattedServiceWindow)) {
            findViewById(R.id.service_window_block).setVisibility(View.GONE);
        } else {
            ((TextView)findViewById(R.id.service_window_time)).setText(formattedServiceWindow);
        }
    }

    private void setStopCardHeader() {
        // Only one summary view is visible: combined stops use the combined view, and other stops
        // are cast to Stop for the single summary view.
        if(stop.isCombinedStop()){
            ((CombinedStopSummaryView)findViewById(R.id.combinedStopSummary)).setStop((CombinedStop)stop);
            findViewById(R.id.stopSummary).setVisibility(View.GONE);
        }
        else {

            ((StopSummaryView)findViewById(R.id.stopSummary)).setModel(StopViewModel.mapFrom((Stop)stop));
            findViewById(R.id.combinedStopSummary).setVisibility(View.GONE);
        }
    }


    /**
     * Back does nothing, so the screen can only be left through Done or Cancel.
     */
    @Override
    public void onBackPressed() {}
}
