/*
 * Scanner screen that creates a pallet at the stop named by the "stopPKey" extra from the
 * scanned pallet label. A barcode is accepted only if ScanProcessor.canCreatePallet allows it (not
 * an item, pallet or barcode already known on the shipment or route). An accepted barcode becomes
 * an open pallet (StopPalletTransaction.createPallet), the stop's item groups are refreshed so the
 * pallet card shows on the items screen, and the screen closes; items are then added through the
 * pallet card. A refused barcode shows the reason in a dialog whose OK button restarts the
 * scanner.
 */
package com.belritra.mobile1.activities;

import android.content.DialogInterface;
import android.os.Bundle;

import com.belritra.mobile1.R;
import com.belritra.mobile1.barcodescanner.DecoderActivity;
import com.belritra.mobile1.controls.EtrackAlertDialogBuilder;
import com.belritra.mobile1.framework.Analytic;
import com.belritra.mobile1.framework.RouteStore;
import com.belritra.mobile1.framework.ScanProcessor;
import com.belritra.mobile1.framework.SoundPoolPlayer;
import com.belritra.mobile1.model.ScanResults;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.transactions.StopPalletTransaction;

public class CreatePalletActivity extends DecoderActivity {

    private Stop stop;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_scan);
        Analytic.sendScreenView("CreatePalletActivity");
        stop = Stop.getByPKey(getIntent().getLongExtra("stopPKey", -1L));
    }

    @Override
    protected void onScanSuccess(String barcode) {
        ScanResults canCreatePallet = ScanProcessor.canCreatePallet(barcode, stop);
        if (canCreatePallet.isSuccess()) {
            StopPalletTransaction.createPallet(stop, barcode);
            RouteStore.getInstance().updateItemGroupsForStop(stop);
            Analytic.setData("Activity", "CreatePallet", "CreatePalletActivity", null);
            SoundPoolPlayer.playSound(getApplicationContext(), R.raw.beep_success);
            showShortToast(getString(R.string.pallet_created_message, barcode));
            finish();
        } else {
            Analytic.setData("Activity", "FailedCreatePallet", "CreatePalletActivity", null);
            SoundPoolPlayer.playSound(getApplicationContext(), R.raw.beep_error);
            new EtrackAlertDialogBuilder(this).setCancelable(false).setMessage(getString(canCreatePallet.messageId))
                    .setNegativeButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            restartScanner();
                        }
                    }).show();
        }
    }
}
