/*
 * Scanner screen that accepts a barcode only if it can become a new item on the stop named by the
 * "stopPKey" extra. For each decoded barcode it asks ScanProcessor.canCreateItem. On success it
 * logs an analytics event, beeps, returns the barcode to the caller as RESULT_OK and closes. On
 * failure it beeps and shows the result's message in a dialog that can't be cancelled, whose OK
 * button restarts the scanner.
 */
package com.belritra.mobile1.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.belritra.mobile1.R;
import com.belritra.mobile1.barcodescanner.DecoderActivity;
import com.belritra.mobile1.controls.EtrackAlertDialogBuilder;
import com.belritra.mobile1.framework.Analytic;
import com.belritra.mobile1.framework.ScanProcessor;
import com.belritra.mobile1.framework.SoundPoolPlayer;
import com.belritra.mobile1.model.ScanResults;
import com.belritra.mobile1.model.data.Stop;

public class AddItemBarcodeScanActivity extends DecoderActivity {

    private Stop stop;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_scan);
        Analytic.sendScreenView("AddItemActivity");
        // A missing extra falls back to -1, and that value is passed to getByPKey.
        this.stop = Stop.getByPKey(getIntent().getLongExtra("stopPKey", -1L));

        // Sounds are set up before any scan can arrive, so both beeps are ready to play.
        SoundPoolPlayer.initSounds(getApplicationContext());
    }

    @Override
    protected void onScanSuccess(String barcode) {
        ScanResults canScanItem = ScanProcessor.canCreateItem(barcode, stop);
        if (canScanItem.isSuccess()) {
            Analytic.setData("Activity", "NewItemAddedEvent", "AddItemActivity", null);
            playSuccessBeep();
            setResult(RESULT_OK, new Intent().putExtra("barcode", barcode));
            finish();
        } else {
            playErrorBeep();
            showErrorMessage(canScanItem.messageId);
        }
    }

    private void showErrorMessage(int messageId) {
        // Because the dialog can't be cancelled, the scanner restarts only through the OK button.
        new EtrackAlertDialogBuilder(this).setCancelable(false).setMessage(getString(messageId))
                .setNegativeButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        restartScanner();
                    }
                }).show();
    }

    private void playSuccessBeep() {
        SoundPoolPlayer.playSound(getApplicationContext(), R.raw.beep_success);
    }

    private void playErrorBeep() {
        SoundPoolPlayer.playSound(getApplicationContext(), R.raw.beep_error);
    }
}
