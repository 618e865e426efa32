/*
 * Runs a barcode scanning screen for one stop, which may be a combined stop, and counts scanned
 * items against a total. Each decoded barcode from DecoderActivity goes through
 * ScanProcessor.scanWithBarcode with the current stop, and the results pass to a ScanResultHandler
 * built with this activity. The ScanResultListener methods here update the counter and the
 * item-condition button, and restart or close the scanner. The totals come from intent extras, and
 * the stop comes from RouteStore via the intent. The item-condition button carries the last
 * scanned item in its tag, so a click can open ItemConditionsActivity for that item.
 */
package com.belritra.mobile1.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.barcodescanner.DecoderActivity;
import com.belritra.mobile1.framework.RouteStore;
import com.belritra.mobile1.framework.ScanProcessor;
import com.belritra.mobile1.framework.ScanResultListener;
import com.belritra.mobile1.handlers.ScanResultHandler;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.ScanResults;
import com.belritra.mobile1.model.data.Stop;

public class RapidScanActivity extends DecoderActivity implements ScanResultListener {
    IStop stop;
    ScanResultHandler scanResultHandler;
    /**
     * Read from the "TOTAL_ITEM_COUNT" extra, with 0 when the extra is absent; it is the
     * denominator of the counter text.
     */
    private int totalItemsCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rapid_scan);
        setStop();
        totalItemsCount = getIntent().getIntExtra("TOTAL_ITEM_COUNT", 0);
        // totalItemsCount must already be set because setScannedQuantity formats it as the total;
        // extras of 3 scanned and 10 total render as 3 against 10.
        setScannedQuantity(getIntent().getIntExtra("SCANNED_ITEM_COUNT", 0));
        scanResultHandler = new ScanResultHandler(this);
    }

    private void setStop() {
        stop = RouteStore.getInstance().getStopBy(getIntent());
    }

    @Override
    protected void onScanSuccess(String content) {
        // The scan is matched against the current stop, and the handler receives both the raw
        // barcode content and the processed results.
        ScanResults scanResults = ScanProcessor.scanWithBarcode(content, getStop());
        scanResultHandler.handle(content, scanResults);
    }

    @Override
    public BaseActivity getContext() {
        return this;
    }

    @Override
    public IStop getStop() {
        return stop;
    }

    @Override
    public int getTotalItemCount() {
        return totalItemsCount;
    }

    @Override
    public int getScannedItemCount() {
        // Counted live from the stops rather than from the intent extra: a combined stop whose two
        // stops have 2 and 3 completely scanned items gives 5.
        int scannedItems = 0;
        for (Stop singleStop : stop.getStops()) {
            scannedItems += singleStop.getCompletelyScannedItemCount();
        }
        return scannedItems;
    }

    @Override
    public void restartScanningAfterSuccess() {
        // The 2500 ms delay leaves the result on screen before the scanner resumes; the error path
        // below uses the same delay.
        new Handler().postDelayed(() -> restartScanner(), 2500);
    }

    @Override
    public void stopScanning() {
        // Unlike onDone, closing here does not write item groups back to RouteStore.
        finish();
    }

    @Override
    public void restartScanningAfterError() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                restartScanner();
            }
        }, 2500);
    }

    @Override
    public void updateUIForScanSuccess(ScanResults results, int totalItemsCount) {
        TextView multipleScanned = (TextView) findViewById(R.id.multiple_scan_count);
        Button addItemConditions = (Button) findViewById(R.id.add_item_condition_rapid_scan);

        updateItemConditionsButton(addItemConditions, results.item, results.canAddItemCondition);

        // The label appears only when one scan counted several units: a scannedQuantity of 4 shows
        // it with 4, and 1 hides it.
        if (results.scannedQuantity > 1) {
            multipleScanned.setVisibility(View.VISIBLE);
            multipleScanned.setText(String.format(getString(R.string.last_item_scanned), results.scannedQuantity));
        } else {
            multipleScanned.setVisibility(View.GONE);
        }

        // The counter uses the total passed by the caller; this parameter shadows the field of the
        // same name.
        setScannedQuantity(totalItemsCount);
    }

    @Override
    public void updateUIForScanFailure() {
        findViewById(R.id.multiple_scan_count).setVisibility(View.GONE);
        updateItemConditionsButton((Button) findViewById(R.id.add_item_condition_rapid_scan),null, false);
    }

    private void updateItemConditionsButton(Button addItemConditions, ScanResults.ScannedItem item,
                                            boolean canAddItemCondition) {
        // When enabled, the button is fully opaque and holds the scanned item in its tag; when
        // disabled, it is dimmed to 0.2 and the tag is cleared, so no stale item can be opened.
        addItemConditions.setEnabled(canAddItemCondition);
        if(canAddItemCondition){
            addItemConditions.setAlpha(1f);
            addItemConditions.setTag(R.string.ModelId, item);
        }else{
            addItemConditions.setAlpha(0.2f);
            addItemConditions.setTag(R.string.ModelId, null);
        }
    }

    private void setScannedQuantity(int totalScannedCount) {
        ((TextView) findViewById(R.id.total_item_scanned_value)).setText(
            String.format(getString(R.string.item_scanned_versus_total), totalScannedCount, totalItemsCount));
    }

    public void onAddItemCondition(View view) {
        Object tag = view.getTag(R.string.ModelId);
        // A null tag means no item is eligible, so the click does nothing.
        if(tag != null) {
            ScanResults.ScannedItem itemToTrack = (ScanResults.ScannedItem) tag;
            startActivity(new Intent(this, ItemConditionsActivity.class)
                    .putExtra("stopPKey",itemToTrack.stopPKey)
                    .putExtra("shipmentItemPKey",itemToTrack.itemPKey));

            // Finishing means leaving the item conditions screen does not come back to this
            // scanner.
            finish();
        }
    }

    public void onDone(View view) {
        // Item groups are written back for every stop in this stop before the screen closes.
        RouteStore.getInstance().updateItemGroupsForStops(stop.getStops());
        finish();
    }
}
