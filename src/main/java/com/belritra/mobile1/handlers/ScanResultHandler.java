/*
 * Turns the outcome of one barcode scan into feedback and the next scanning step: a sound, a
 * centered toast or a dialog, and calls back into the listener. The listener supplies the
 * activity, the current stop and the item counts, so every UI and data lookup here reads through
 * it. handle picks one of three paths: full success, partial success (success beep plus error
 * toast) or failure. On failure, if the stop allows associating a barcode, a dialog leaves
 * scanning paused until the user either tries another barcode or goes on to the assign-barcode
 * screen.
 */
package com.belritra.mobile1.handlers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import com.belritra.mobile1.R;
import com.belritra.mobile1.activities.AssignBarcodeActivity;
import com.belritra.mobile1.activities.BaseActivity;
import com.belritra.mobile1.controls.EtrackAlertDialogBuilder;
import com.belritra.mobile1.framework.Analytic;
import com.belritra.mobile1.framework.ScanResultListener;
import com.belritra.mobile1.framework.SoundPoolPlayer;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.ScanResults;

public class ScanResultHandler {
    /**
     * Source of the context, stop and counts; getContext() and getStop() call through it, so it is
     * needed before any other method runs.
     */
    private ScanResultListener listener;

    public ScanResultHandler(ScanResultListener listener) {
        this.listener = listener;
        // Sound setup already calls getContext(), so the listener must be able to return its
        // activity at construction time.
        SoundPoolPlayer.initSounds(getContext().getApplicationContext());
    }

    /**
     * The barcode is used only on the full-failure path, where it can be carried to the
     * assign-barcode screen.
     */
    public void handle(String barcode, ScanResults scanResults) {
        if (scanResults.isSuccess()) {
            handleSuccessfulScan(scanResults);
        } else {
            // The failure UI update runs for both partial success and plain failure, before any
            // sound or message.
            listener.updateUIForScanFailure();
            // Partial success still plays the success beep but shows the result's error message,
            // then scanning restarts at once with no dialog.
            if(scanResults.isPartialSuccess()) {
                //Play sound, show message and restart scanning.
                playSuccessBeep();
                showErrorMessage(scanResults.messageId);
                listener.restartScanningAfterError();
            }
            else {
                handleFailedScan(scanResults, barcode);
            }
        }

    }

    private void handleSuccessfulScan(ScanResults scanResults) {
        Analytic.setData("Activity", "SuccessScan", "ShipmentItemsActivity", null);
        playSuccessBeep();
        // The count is read once and the same value goes to both the toast and the UI update, so
        // they cannot disagree.
        int totalScannedCount = listener.getScannedItemCount();
        showLastScannedToast(scanResults, totalScannedCount);
        listener.updateUIForScanSuccess(scanResults, totalScannedCount);
        listener.restartScanningAfterSuccess();
    }

    private void handleFailedScan(ScanResults scanResults, String barcode) {
        Analytic.setData("Activity", "FailureScan", "ShipmentItemsActivity", null);
        playErrorBeep();
        // Without barcode association the error toast is shown and scanning restarts; otherwise
        // the dialog takes over and scanning is not restarted here.
        if (!getStop().canAssociateBarCode()) {
            showErrorMessage(scanResults.messageId);
            listener.restartScanningAfterError();
        } else {
            Analytic.setData("Activity", "AssignBarcodeWithScanned", "AssignBarcodeActivity", null);
            showAssignBarcodeMessage(scanResults, barcode);
        }
    }

    private void showLastScannedToast(ScanResults scanResults, int totalScannedCount) {
        // When every item is scanned, for example 12 of 12, the all-scanned text replaces the
        // result message; otherwise a toast appears only if the message is non-null.
        if (totalScannedCount == listener.getTotalItemCount())
            showToastInCenter(getContext().getString(R.string.all_line_item_scanned));
        else if (scanResults.message != null)
            showToastInCenter(scanResults.message);
    }

    private void navigateToAssignBarcode(String barcode) {
        // The scanned barcode goes in the "barcode" extra, followed by the stop details from
        // addStopInformationToIntent.
        Intent intent = new Intent(getContext(), AssignBarcodeActivity.class).putExtra("barcode", barcode);
        BaseActivity.addStopInformationToIntent(intent, getStop());
        getContext().startActivity(intent);
    }

    protected void showErrorMessage(int messageResourceId) {
        showToastInCenter(getContext().getString(messageResourceId));
    }

    private void showAssignBarcodeMessage(ScanResults scanResults, final String barcode) {
        // Not cancelable, so the user must pick a button: the negative one restarts scanning, and
        // the positive one stops scanning and opens the assign screen.
        AlertDialog dialog = new EtrackAlertDialogBuilder(getContext())
                .setCancelable(false)
                .setTitle(getContext().getString(scanResults.messageId))
                .setMessage(getContext().getString(R.string.unmatched_barcode_scan_message))
                .setNegativeButton(R.string.try_another_barcode_button_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.restartScanningAfterError();
                    }
                })
                .setPositiveButton(R.string.associate_barcode_button_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.stopScanning();
                        navigateToAssignBarcode(barcode);
                    }
                })
                .show();

        // Applied to the dialog shown above, this makes it full screen width with its height
        // fitted to the content.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    private void showToastInCenter(String message) {
        Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_LONG);
        // Centered with zero x and y offsets.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    protected void playSuccessBeep() {
        SoundPoolPlayer.playSound(getContext().getApplicationContext(), R.raw.beep_success);
    }

    protected void playErrorBeep() {
        SoundPoolPlayer.playSound(getContext().getApplicationContext(), R.raw.beep_error);
    }

    private BaseActivity getContext() {
        return this.listener.getContext();
    }

    private IStop getStop() {
        return this.listener.getStop();
    }
}
