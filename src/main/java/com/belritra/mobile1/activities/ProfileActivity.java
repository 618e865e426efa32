/*
 * Shows the contractor profile, switching between a progress layout, the profile details and an
 * error message. onCreate picks the first view from DownloadManager's download flag and Settings'
 * saved flag. While the activity is resumed, a local broadcast receiver switches to progress on
 * "contractor-data-start" and to the result on "contractor-data-complete".
 * onContractorDataComplete hides the progress layout and either fills the fields through
 * setupProfile or shows the error. The receiver is registered in onResume and unregistered in
 * onPause, so it listens only while the screen is in the foreground.
 */
package com.belritra.mobile1.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.ContractorDetail;
import com.belritra.mobile1.syncadapter.DownloadManager;

public class ProfileActivity extends BaseActivity {

    /**
     * Shared by the receiver and onResume, so the same synchronizing message appears whichever
     * path notices the running download.
     */
    private void showDownloadProgress() {
        showProgressBarWithText(getString(R.string.synchronizing_data_message));
    }

    /**
     * The broadcast only signals that the download ended; the saved flag in Settings decides
     * between showing the profile and showing the error.
     */
    private void onContractorDataComplete() {
        hideProgressBar();

        if (Settings.getInstance().getContractorDataSaved()) {
            setupProfile();
        } else {
            showErrorMessage();
        }
    }

    private void hideProgressBar() {
        findViewById(R.id.profileProgressBarLayout).setVisibility(View.GONE);
        findViewById(R.id.profileActivityParent).setVisibility(View.VISIBLE);
    }

    /**
     * With null text the progress layout's visibility is left unchanged and only the content is
     * hidden, so callers that want the spinner must pass text.
     */
    private void showProgressBarWithText(String text) {
        if (text != null) {
            View progressBarText = findViewById(R.id.progressBarText);
            ((TextView) progressBarText).setText(text);
            findViewById(R.id.profileProgressBarLayout).setVisibility(View.VISIBLE);
        }

        findViewById(R.id.profileActivityParent).setVisibility(View.GONE);
    }

    /**
     * The profile details and the error message are shown one at a time; this method and
     * hideErrorMessage each flip both views together.
     */
    private void showErrorMessage() {
        findViewById(R.id.contractorProfileInfo).setVisibility(View.GONE);
        findViewById(R.id.errorMessage).setVisibility(View.VISIBLE);
    }

    private void hideErrorMessage() {
        findViewById(R.id.errorMessage).setVisibility(View.GONE);
        findViewById(R.id.contractorProfileInfo).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Starting from the content view means the progress layout appears only when the check
        // below finds a download running.
        hideProgressBar();

        if (DownloadManager.getInstance().isDownloadingContractorData()) {
            showProgressBarWithText(getString(R.string.synchronizing_data_message));
        } else {
            if (Settings.getInstance().getContractorDataSaved()) {
                setupProfile();
            } else {
                showErrorMessage();
            }
        }
    }

    @Override
    protected void onResume() {
        // The receiver is registered only while the activity is resumed, so a completion broadcast
        // sent while paused is missed; the download state is therefore checked again here.
        subscribeToTheDownloadManager();
        if (DownloadManager.getInstance().isDownloadingContractorData()) {
            showDownloadProgress();
        } else if (findViewById(R.id.profileProgressBarLayout).getVisibility() == View.VISIBLE) {
            onContractorDataComplete();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Paired with the registration in onResume, so the receiver only runs while the activity
        // is resumed.
        unSubscribeToTheDownloadManager();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // Every item is reported as handled by returning true, whether or not it matched; only the
        // home item does anything, finishing the activity.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Returning true displays the menu; nothing is inflated here beyond what the superclass
        // adds.
        return true;
    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("contractor-data-start")) {
                // runOnUiThread keeps the view changes on the UI thread, whichever thread delivers
                // the intent.
                ProfileActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showDownloadProgress();
                    }
                });
            } else if (action.equals("contractor-data-complete")) {
                ProfileActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onContractorDataComplete();
                    }
                });
            }
        }
    };

    private void unSubscribeToTheDownloadManager() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    private void subscribeToTheDownloadManager() {
        // The filter admits exactly the two actions onReceive handles, so other actions never
        // reach the receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("contractor-data-complete");
        filter.addAction("contractor-data-start");
        LocalBroadcastManager
            .getInstance(this)
            .registerReceiver(broadcastReceiver, filter);
    }

    private void setupProfile() {
        // The saved flag is checked again here, so a call made without checking it still ends in
        // the error view rather than an empty profile.
        if (!Settings.getInstance().getContractorDataSaved()) {
            showErrorMessage();
            return;
        } else {
            hideErrorMessage();
        }

        // Details are looked up by the driver id in Settings; a missing record becomes an empty
        // ContractorDetail, so the fields below fall back to the not-applicable text, except the
        // name, which is set as-is.
        ContractorDetail contractorDetail = ContractorDetail.getFor(Settings.getInstance().getDriverId());

        if (contractorDetail == null) {
            contractorDetail = new ContractorDetail();
        }

        ((TextView) findViewById(R.id.contractorNumber))
            .setText(
                !Utility.isNullOrEmpty(contractorDetail.phoneNumber) ? contractorDetail.phoneNumber : getString(R.string.not_applicable));
        ((TextView) findViewById(R.id.contractorEmail))
            .setText(!Utility.isNullOrEmpty(contractorDetail.email) ? contractorDetail.email : getString(R.string.not_applicable));
        ((TextView) findViewById(R.id.contractorName)).setText(contractorDetail.name);

        // The address is set apart from the other fields; a null or empty result shows the
        // not-applicable text.
        String contractorAddress = contractorDetail.getAddress();

        TextView contractorAddressView = (TextView) findViewById(R.id.contractorAddress);
        contractorAddressView
            .setText(
                Utility.isNullOrEmpty(contractorAddress) ? getString(R.string.not_applicable) : contractorAddress);

        ((TextView) findViewById(R.id.contractorBusinessName))
            .setText(
                !Utility.isNullOrEmpty(contractorDetail.businessName) ? contractorDetail.businessName : getString(R.string.not_applicable));
    }

    /**
     * Queries the content resolver for the MediaStore data column of the given uri and returns the
     * first row's value; the finally block closes the cursor even when reading throws.
     */
    public String getPath(final Uri uri, Activity activity) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);
        try {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        } finally {
            cursor.close();
        }
    }

}
