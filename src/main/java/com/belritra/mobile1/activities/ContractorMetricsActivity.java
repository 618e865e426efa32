/*
 * Shows performance metrics for a secondary contractor in a swipeable pager, with a dot indicator
 * when there is more than one metric. The screen starts with its controls hidden and fills them
 * from local data, unless a contractor download is running. In that case a progress view is shown
 * until a "contractor-data-complete" local broadcast triggers the fill. The receiver is registered
 * only between onResume and onPause. The user can switch the metric period from the menu, and can
 * switch the contractor by tapping the name when more than one exists. Each choice updates the
 * shared current-contractor and current-period fields and re-runs setData.
 */
package com.belritra.mobile1.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.MetricPagerAdapter;
import com.belritra.mobile1.controls.CirclePageIndicator;
import com.belritra.mobile1.controls.EtrackAlertDialogBuilder;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.ContractorMetric;
import com.belritra.mobile1.model.SecondaryContractor;
import com.belritra.mobile1.model.data.MetricPeriod;
import com.belritra.mobile1.syncadapter.DownloadManager;

import java.util.ArrayList;
import java.util.List;

public class ContractorMetricsActivity extends BaseActivity {
    SecondaryContractor currentContractor;
    /**
     * Null until the user picks a period, so the first setData passes null to MetricPagerAdapter.
     */
    MetricPeriod currentMetricPeriod;
    MetricPagerAdapter viewPagerAdapter;
    ViewPager viewPager;
    CirclePageIndicator circlePageIndicator;
    /**
     * Loaded fresh each time the period dialog opens; the dialog's item index maps straight back
     * into this list.
     */
    List<MetricPeriod> metricPeriods;
    /**
     * Refilled by setAllContractors; the contractor dialog's item index maps straight back into
     * this list.
     */
    final ArrayList<SecondaryContractor> contractors = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contractor_metrics);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        circlePageIndicator = (CirclePageIndicator) findViewById(R.id.circle_page_indicator);
        hideControls();

        if (DownloadManager.getInstance().isDownloadingContractorData()) {
            showProgressBarWithText(getString(R.string.synchronizing_data_message));
        } else {
            setAllContractors();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        subscribeToContractorDownloadEvents();
        if (findViewById(R.id.metricActivityParent).getVisibility() == View.GONE &&
                !DownloadManager.getInstance().isDownloadingContractorData()) {
            onDownloadComplete();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unSubscribeContractorDownloadEvents();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated only when no download is running and the current contractor has at
        // least one metric. onDownloadComplete invalidates the menu so this check runs again.
        if (!DownloadManager.getInstance().isDownloadingContractorData() &&
                currentContractor != null && currentContractor.getMetrics().size() != 0) {
            getMenuInflater().inflate(R.menu.contractor_metric_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.changePeriod:
                onChangeDuration();
                break;
        }
        // Returns true for every item, so unmatched ids are never passed to the base class.
        return true;
    }

    private void onChangeDuration() {
        metricPeriods = MetricPeriod.getAll();
        // With no stored periods, only a message dialog is shown and the current period stays
        // unchanged.
        if (metricPeriods.size() == 0) {
            new EtrackAlertDialogBuilder(this).setMessage("No Metric Periods to choose").show();
        } else {
            new EtrackAlertDialogBuilder(this).setTitle(getString(R.string.select_period)).
                    setItems(getPeriodsForDisplay(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            currentMetricPeriod = metricPeriods.get(which);
                            setData();
                            Utility.logInfo("ETrack_ContractorMetric", String.format("Period selected: %s", currentMetricPeriod.value));
                        }
                    }).create().show();
        }
    }

    private String[] getPeriodsForDisplay() {
        ArrayList<String> data = new ArrayList<>();
        String timePeriod;
        for (MetricPeriod metricPeriod : metricPeriods) {
            // Labels follow list order, for example value 1 gives "Last 1 day" and value 7 gives
            // "Last 7 days", so index `which` selects the matching period.
            if (metricPeriod.value == 1) {
                timePeriod = String.format("Last %s day", String.valueOf(metricPeriod.value));
            } else {
                timePeriod = String.format("Last %s days", String.valueOf(metricPeriod.value));
            }
            data.add(timePeriod);
        }

        return data.toArray(new String[data.size()]);
    }

    private void onDownloadComplete() {
        hideProgressBar();
        setAllContractors();
        invalidateOptionsMenu();
    }

    private void hideProgressBar() {
        findViewById(R.id.metricProgressBarLayout).setVisibility(View.GONE);
        findViewById(R.id.metricActivityParent).setVisibility(View.VISIBLE);
    }

    private void showProgressBarWithText(String message) {
        // With a null message the progress layout is left untouched, but the main content is still
        // hidden.
        if (!(message == null)) {
            View textView = findViewById(R.id.progressBarText);
            ((TextView) textView).setText(message);
            textView.setVisibility(View.VISIBLE);
            findViewById(R.id.metricProgressBarLayout).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.metricActivityParent).setVisibility(View.GONE);
    }

    private void subscribeToContractorDownloadEvents() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("contractor-data-complete");
        filter.addAction("contractor-data-start");
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadBroadcastReceiver, filter);
    }

    private void unSubscribeContractorDownloadEvents() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadBroadcastReceiver);
    }

    private final BroadcastReceiver downloadBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("contractor-data-start")) {
                // Both actions post their UI changes through runOnUiThread; any other action is
                // ignored.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgressBarWithText(getString(R.string.synchronizing_data_message));
                    }
                });
            } else if (action.equals("contractor-data-complete")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onDownloadComplete();
                    }
                });
            }
        }
    };

    /**
     * Requires currentContractor to be non-null; every caller sets it first.
     */
    private void setData() {
        setContractorData();
        List<ContractorMetric> metrics = currentContractor.getMetrics();
        int metricCount = metrics.size();
        boolean hasMetricData = metricCount > 0;

        // For example, 0 metrics shows only the no-data view and leaves the pager untouched. 1
        // metric shows the pager without the indicator. 3 metrics also shows the indicator and
        // resets it to page 0.
        findViewById(R.id.no_metric_data).setVisibility(hasMetricData ? View.GONE : View.VISIBLE);
        findViewById(R.id.metric_data).setVisibility(hasMetricData ? View.VISIBLE : View.GONE);
        findViewById(R.id.circle_page_indicator).setVisibility(metricCount > 1 ? View.VISIBLE : View.GONE);

        if (hasMetricData) {
            viewPagerAdapter = new MetricPagerAdapter(this, metrics, currentMetricPeriod);
            viewPager.setAdapter(viewPagerAdapter);
            if (metricCount > 1) {
                setupCirclePageIndicator();
            }
        }
    }

    private void setContractorData() {
        TextView contractorId = (TextView) findViewById(R.id.metric_cc_id);
        contractorId.setVisibility(View.VISIBLE);
        contractorId.setText(currentContractor.contractorId);

        TextView businessName = (TextView) findViewById(R.id.metric_cc_business_name);
        if (Utility.isNullOrEmpty(currentContractor.businessName)) {
            businessName.setVisibility(View.GONE);
        } else {
            businessName.setVisibility(View.VISIBLE);
            businessName.setText(currentContractor.businessName);
        }

        setContractorNameField();
    }

    private void setContractorNameField() {
        TextView contractorName = (TextView) findViewById(R.id.metric_cc_name);
        contractorName.setVisibility(View.VISIBLE);
        contractorName.setText(currentContractor.name);
        // The name becomes a contractor picker only when there is more than one contractor to
        // choose from.
        if (contractors.size() > 1) {
            contractorName.setOnClickListener(contractorNameClickListener());
        }
    }

    private void setupCirclePageIndicator() {
        // The indicator is bound to the newly set adapter and marked at the first page.
        circlePageIndicator.setViewPager(viewPager, 0);
        circlePageIndicator.onPageSelected(0);
    }

    private void hideControls() {
        findViewById(R.id.metric_cc_name).setVisibility(View.GONE);
        findViewById(R.id.metric_cc_id).setVisibility(View.GONE);
        findViewById(R.id.metric_cc_business_name).setVisibility(View.GONE);
        hideMetricControls();
    }

    private void hideMetricControls() {
        findViewById(R.id.metric_data).setVisibility(View.GONE);
        findViewById(R.id.no_metric_data).setVisibility(View.VISIBLE);
    }

    private void onSelectContractor() {
        new EtrackAlertDialogBuilder(this).setTitle(getString(R.string.metric_select_contractor)).
                setItems(getAllContractorIds(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        currentContractor = contractors.get(which);
                        setData();
                        Utility.logInfo("ETrack_ContractorMetric", String.format("Contractor selected: %s", currentContractor.contractorId));
                    }
                }).create().show();
    }

    /**
     * If no contractor matches the driver id, the list stays empty and the controls stay hidden,
     * as set up by hideControls.
     */
    public void setAllContractors() {
        contractors.clear();
        currentContractor = SecondaryContractor.getFor(Settings.getInstance().getDriverId());
        if (currentContractor != null) {
            for (SecondaryContractor contractor : SecondaryContractor.getAll()) {
                contractors.add(contractor);
            }
            setData();
        }
    }

    private String[] getAllContractorIds() {
        // This local list shadows the field, which is why the loop reads this.contractors; labels
        // use toString and keep the field's order.
        List<String> contractors = new ArrayList<>();
        for (SecondaryContractor contractor : this.contractors) {
            contractors.add(contractor.toString());
        }
        return contractors.toArray(new String[contractors.size()]);
    }


    private View.OnClickListener contractorNameClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelectContractor();
            }
        };
    }
}
