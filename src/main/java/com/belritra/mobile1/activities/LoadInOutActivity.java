/*
 * Drives a scan-or-manual confirmation screen for one stop, used both to arrive at it (load-in)
 * and to complete it (load-out). onCreate reads the stop and two intent extras before it builds
 * the UI, because the labels depend on the event type. A valid barcode or the manual button
 * records the outcome. Geofence arrivals then jump to the dashboard, and every other outcome
 * returns a result code to the caller. An invalid barcode shows a toast and restarts the scanner
 * after two seconds.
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
import com.belritra.mobile1.framework.Constants;
import com.belritra.mobile1.framework.RouteStore;
import com.belritra.mobile1.framework.ScanProcessor;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.data.transactions.StopGeofenceTransitionsTransaction;

import java.util.Date;

public class LoadInOutActivity extends DecoderActivity {

    IStop stop;
    /**
     * Read from the "LoadInOutEvent" extra: 0 (also the default) means load-in/arrive, and any
     * other value means load-out/complete.
     */
    private int loadInOutEvent = 0;
    /**
     * Read from the "ThroughGeofence" extra; when true, an arrival sends the user to the dashboard
     * instead of returning a result to the caller.
     */
    private boolean arrivedThroughGeofence;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loadinout_scan);
        // setData must run before setUI, since both labels are chosen from loadInOutEvent.
        setData();
        setUI();
    }

    private void setUI(){

        TextView scanDescriptionTextView = (TextView) findViewById(R.id.scan_description);
        scanDescriptionTextView.setText(isLoadIn() ? R.string.check_in_scan : R.string.check_out_scan);

        Button manualActionButton = (Button) findViewById(R.id.manual_action);
        manualActionButton.setText(isLoadIn() ? R.string.arrive_manually : R.string.complete_manually);
    }

    private void setData(){
        setStop();
        loadInOutEvent = getIntent().getIntExtra( "LoadInOutEvent", 0 );
        arrivedThroughGeofence = getIntent().getBooleanExtra( "ThroughGeofence", false);
    }

    private void setStop(){
        // The stop is resolved from identifiers carried in the launching intent.
        stop = RouteStore.getInstance().getStopBy(getIntent());
    }

    @Override
    protected void onScanSuccess(String barcode) {
        boolean isValid = ScanProcessor.validateScanForLoadInOutEvent(barcode, stop, loadInOutEvent );
        if(!isValid) {
            showShortToast(getString(R.string.barcode_not_expected));
            // The 2000 ms delay lets the rejection toast show before scanning resumes; the
            // activity stays open.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    restartScanner();
                }
            }, 2000);
        } else {
            showShortToast(String.format("%s: %s", getString(isLoadIn() ? R.string.arrived : R.string.completed), barcode));
            if(isLoadIn()) {
                // A scanned arrival is recorded with code "LSA"; manual arrivals use "GFA" or
                // "MNA" in onManualAction.
                stop.arrive("LSA");
                // Geofence arrivals go to the dashboard; otherwise the caller gets result Arrived
                // (load-in) or CompletedByScan (load-out), both with the barcode extra.
                if(arrivedThroughGeofence) {
                    showShortToast(getString(R.string.arrived_at_stop));
                    Utility.goToDashBoardActivityClearTop(this, stop);
                } else
                    setResult(Constants.ResultCodes.Arrived, new Intent().putExtra("barcode", barcode));
            }
            else
                setResult(Constants.ResultCodes.CompletedByScan, new Intent().putExtra("barcode", barcode));
            finish();
        }
    }

    private boolean isLoadIn()
    {
        return loadInOutEvent == Constants.LoadInOutType.LoadIn;
    }

    public void onDone(View v) {
        // Result codes from this screen: Arrived, ArrivalCancelled (done on load-in),
        // CompletedManually, CompletedByScan, CompletionCancelled (done on load-out).
        setResult( isLoadIn() ? Constants.ResultCodes.ArrivalCancelled : Constants.ResultCodes.CompletionCancelled);
        finish();
    }

    public void onManualAction(View v) {

        if( isLoadIn() ) {


            // Stays at the current time for manual arrivals, or when no key has a transaction with
            // an entry time.
            Date updatedOn = new Date();
            // Use the first recorded geofence entry time among the stop's keys
            outerloop:
            if( arrivedThroughGeofence ) {
                for (long stopPkey : stop.getPKeys()) {
                    StopGeofenceTransitionsTransaction stopTrans = StopGeofenceTransitionsTransaction.getForStop(stopPkey);
                    if(null != stopTrans && null != stopTrans.geofenceEnteredAt) {
                        updatedOn = stopTrans.geofenceEnteredAt;
                        // The labelled break leaves the whole if block, so the search stops at the
                        // first key that has an entry time.
                        break outerloop;
                    }
                }
            }

            // "GFA" marks a geofence-triggered arrival and "MNA" a manual one; both are stamped
            // with updatedOn.
            stop.arrive(arrivedThroughGeofence ? "GFA" : "MNA", updatedOn);
            if(arrivedThroughGeofence) {
                showShortToast( getString(R.string.arrived_at_stop) );
                Utility.goToDashBoardActivityClearTop(this, stop);
            }
            else
                setResult( Constants.ResultCodes.Arrived );
        }
        else
            setResult(Constants.ResultCodes.CompletedManually);

        finish();
    }



}
