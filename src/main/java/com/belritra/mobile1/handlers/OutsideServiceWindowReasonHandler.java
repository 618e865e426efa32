/*
 * Walks the user through one dialog per stop whose arrival falls outside its service window,
 * collecting an early or late reason for each, and writes the reasons to the stops only after the
 * last dialog is confirmed. addOutsideServiceWindowReason builds the shared list of stops needing
 * a reason, each paired with a null reason, then opens the dialog for index 0. Each dialog's
 * positive button opens the dialog for the next index, and the final one applies every pair to its
 * stop and notifies the registered listeners. Selections stay in the shared list until the next
 * call clears it.
 */
package com.belritra.mobile1.handlers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.belritra.mobile1.R;
import com.belritra.mobile1.controls.EtrackAlertDialogBuilder;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.data.ExceptionType;
import com.belritra.mobile1.model.data.Stop;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OutsideServiceWindowReasonHandler {
    /**
     * Pairs each stop needing a reason with the chosen reason, in the order of stop.getStops().
     * The value stays null until the user checks a radio button, and the dialogs update the
     * entries in place.
     */
    final List<Map.Entry<Stop, ExceptionType>> selectedOutsideServiceWindowReasons = new ArrayList();
    /**
     * Registered listeners are kept for the handler's lifetime; each is called once after the last
     * dialog's reasons are applied.
     */
    final List<OnOutsideServiceWindowReasonAddedListener> outsideServiceWindowReasonAddedListeners = new ArrayList<>();

    public void addOutsideServiceWindowReason(final Context context, IStop stop) {
        // Clearing drops selections left by an earlier run that was cancelled part way.
        selectedOutsideServiceWindowReasons.clear();
        // Each dialog decides early or late from its own stop; this flag is passed on but not read.
        boolean captureEarlyOutsideServiceWindowReason = true;
        for (Stop s : stop.getStops()) {
            // Late is tested before early, so a stop for which both hold gets one entry and is
            // asked for a late reason.
            if (s.shouldAddLateReason()) {
                Map.Entry<Stop, ExceptionType> mapEntryLateReason = new AbstractMap.SimpleEntry<Stop, ExceptionType>(s, null);
                selectedOutsideServiceWindowReasons.add(mapEntryLateReason);
                captureEarlyOutsideServiceWindowReason = false;
            } else if (s.shouldAddEarlyReason()) {
                Map.Entry<Stop, ExceptionType> mapEntryLateReason = new AbstractMap.SimpleEntry<Stop, ExceptionType>(s, null);
                selectedOutsideServiceWindowReasons.add(mapEntryLateReason);
                captureEarlyOutsideServiceWindowReason = true;
            }
        }
        // With no stop needing a reason the list is empty, and get(0) in the next method throws
        // IndexOutOfBoundsException, so callers need at least one such stop.
        captureOutsideServiceWindowReasonFor(context, 0, captureEarlyOutsideServiceWindowReason);
    }

    private void captureOutsideServiceWindowReasonFor(final Context context, final int index, final boolean isEarly) {
        final Map.Entry<Stop, ExceptionType> entry = selectedOutsideServiceWindowReasons.get(index);
        // Early versus late is worked out again from the stop itself, with the same test order
        // used when the list was built.
        final boolean isEarlyReason = !entry.getKey().shouldAddLateReason();
        // For three entries, indexes 0 and 1 get a Next button and index 2 gets Done.
        final boolean last =
                index == selectedOutsideServiceWindowReasons.size() - 1;
        // This is the toast text shown when the positive button is pressed with nothing selected;
        // the string resource on the next line is the heading inside the dialog.
        final String reasonMessage = isEarlyReason ? "Please select a Before Service Window Arrival reason." :"Please select an After Service Window Arrival reason.";
        final String provideArrivalReasonMessage = context.getString(isEarlyReason ? R.string.before_service_window_arrival_reason : R.string.after_service_window_arrival_reason);
        final String title = String.format(
                context.getString(R.string.service_window_arrival_reason_title),
                entry.getKey().getShipment().number);
        final List<ExceptionType> availableOutsideServiceWindowReasons =
                entry.getKey().getAvailableOutsideServiceWindowReasons(isEarlyReason);

        final AlertDialog dialog;
        final EtrackAlertDialogBuilder builder = new EtrackAlertDialogBuilder(context);
        final View view = ((Activity) context).getLayoutInflater().inflate(
                R.layout.outside_service_window_layout, null);

        TextView tv = ((TextView) view.findViewById(R.id.reason_type));
        tv.setText(provideArrivalReasonMessage);

        final RadioGroup radioGroup = (RadioGroup) view
                .findViewById(R.id.exceptionRadioGroup);

        // style the radio buttons added below
        radioGroup.getContext().setTheme(R.style.radioButton);
        for (ExceptionType outsideServiceWindowReason : availableOutsideServiceWindowReasons) {
            RadioButton rb = new RadioButton(context);
            // Each radio button's id is the reason's key narrowed to int, so the checked id can be
            // matched back to a reason: a reason with key 42 gets id 42, and checking it sets that
            // reason on the entry.
            rb.setId((int) (long) outsideServiceWindowReason.pKey);
            rb.setText(outsideServiceWindowReason.description);
            radioGroup.addView(rb);
        }

        radioGroup
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        for (ExceptionType outsideServiceWindowReason : availableOutsideServiceWindowReasons) {
                            if (outsideServiceWindowReason.pKey == checkedId) {
                                // Writes into the shared list element, so the choice survives
                                // after this dialog closes and is read later by
                                // addOutsideServiceWindowReasons.
                                entry.setValue(outsideServiceWindowReason);
                            }
                        }
                    }
                });

        // Both buttons get null listeners here; Cancel just closes the dialog and leaves every
        // stop without a recorded reason.
        dialog = builder.setTitle(title)
                .setView(view)
                .setPositiveButton(last ? "Done" : "Next", null)
                .setNegativeButton("Cancel", null).create();

        builder.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Without a selection a toast is shown and the dialog stays open.
                        // Otherwise a dialog that is not the last opens the next one before
                        // closing itself, and the last applies all reasons, then notifies
                        // listeners.
                        if (entry.getValue() == null) {
                            Toast.makeText(context, reasonMessage,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            if (!last) {
                                captureOutsideServiceWindowReasonFor(context, index + 1, isEarly);
                                dialog.dismiss();
                            } else {
                                addOutsideServiceWindowReasons();
                                onOutsideServiceWindowReasonAdded();
                                dialog.dismiss();
                            }
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Called only from the last dialog's handler, which runs only after every earlier dialog
     * advanced with a reason chosen.
     */
    private void addOutsideServiceWindowReasons() {
        for (Map.Entry<Stop, ExceptionType> selectedLateReason : selectedOutsideServiceWindowReasons) {
            selectedLateReason.getKey().addOutsideServiceWindowReason(selectedLateReason.getValue());
        }
    }

    private void onOutsideServiceWindowReasonAdded() {
        for (OnOutsideServiceWindowReasonAddedListener listener : outsideServiceWindowReasonAddedListeners) {
            listener.onOutsideServiceWindowReasonAdded();
        }
    }

    public interface OnOutsideServiceWindowReasonAddedListener {
        void onOutsideServiceWindowReasonAdded();
    }

    /**
     * Adds rather than replaces, so registering the same listener twice makes it run twice.
     */
    public void setOnOutsideServiceWindowReasonAddedListener(OnOutsideServiceWindowReasonAddedListener outsideServiceWindowReasonAddedListener) {
        outsideServiceWindowReasonAddedListeners.add(outsideServiceWindowReasonAddedListener);
    }
}
