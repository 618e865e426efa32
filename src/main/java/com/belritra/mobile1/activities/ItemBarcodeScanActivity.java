/*
 * Scanner screen for an item's serial number. It is started for a result by the item cards
 * (request Item_barcode_scan_request, with "shipmentItemPKey" and "stopPKey") and by the serial
 * number capture list (request Item_serial_number_barcode_scan_request, with "shipmentItemPKey").
 * The first decoded barcode is returned as RESULT_OK under "barcode", together with the extras the
 * screen was started with, so the caller knows which item the serial number belongs to.
 */
package com.belritra.mobile1.activities;

import android.content.Intent;
import android.os.Bundle;

import com.belritra.mobile1.R;
import com.belritra.mobile1.barcodescanner.DecoderActivity;
import com.belritra.mobile1.framework.SoundPoolPlayer;

public class ItemBarcodeScanActivity extends DecoderActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_scan);
    }

    @Override
    protected void onScanSuccess(String barcode) {
        SoundPoolPlayer.playSound(getApplicationContext(), R.raw.beep_success);
        // Copies "shipmentItemPKey" and, when given, "stopPKey" back unchanged.
        setResult(RESULT_OK, new Intent().putExtras(getIntent()).putExtra("barcode", barcode));
        finish();
    }
}
