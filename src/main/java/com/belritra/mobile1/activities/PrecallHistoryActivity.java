/*
 * Shows the precall history of one stop as an expandable list whose groups always stay open. The
 * stop is resolved from the launching intent by RouteStore. The sync menu item asks
 * DownloadManager to download history for the stop's keys. A local broadcast receiver, registered
 * only between onResume and onPause, switches to a progress view when the download starts, then
 * refreshes the last-sync label and reloads when it completes. Loading maps the stop into group
 * view models on a background thread and is skipped entirely while DownloadManager's static
 * precall-download flag is set.
 */
package com.belritra.mobile1.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.PrecallHistoryAdapter;
import com.belritra.mobile1.adapters.model.StopPrecallHistoryGroupViewModel;
import com.belritra.mobile1.framework.Analytic;
import com.belritra.mobile1.framework.RouteStore;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.syncadapter.DownloadManager;

import java.util.ArrayList;
import java.util.List;

public class PrecallHistoryActivity extends BaseActivity {

    private IStop stop;
    private PrecallHistoryAdapter adapter;

    ExpandableListView listView;

    TextView lastSync;


    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Actions are compared ignoring case. On completion the last-sync label is refreshed
            // before the reload, so it shows the newly stored sync time.
            if (action.equalsIgnoreCase("precallhistory-data-complete")) {
                updateLastSyncTime();
                onDownloadComplete(intent);
            }
            else if(action.equalsIgnoreCase("precallhistory-data-Start")){
                showDownloadProgress();
            }
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_precall_history);
        // Must be found before setStop, because setStop immediately writes the last-sync label
        // into this view.
        lastSync = (TextView) findViewById(R.id.lastupdatedtime);
        setStop();
        setupListView();

        Analytic.sendScreenView("PrecallHistoryActivity");
    }

    @Override
    protected void onResume() {
        super.onResume();
        invalidateOptionsMenu();
        subscribeBroadcastReceiver();
        // The receiver is registered before loading, so a completion broadcast sent after this
        // point triggers a reload.
        updateLastSyncTime();
        bindData();
    }

    @Override
    protected void onPause() {
        unSubscribeBroadcastReceiver();
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.precallhistory_menu, menu);
        return true;
    }

    @Override
    public boolean shouldShowNotificationBadge() {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Disables every item in menu group 0 while precall history is downloading, so a second
        // sync cannot be started; onResume and the progress methods invalidate the menu so this is
        // re-checked.
        menu.setGroupEnabled(0, !isDownloadingAnything());
        if (stop == null) {
        }
        return true;
    }

    /**
     * Reads a static field on the DownloadManager class rather than instance state, so it reflects
     * a download started from any screen.
     */
    public boolean isDownloadingAnything() {
        return DownloadManager.isDownloadingPrecallHistoryData;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        super.onOptionsItemSelected(item);
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        }
        else if (itemId == R.id.syncprecalls) {
            onSyncPrecallHistory();
        }
        return true;
    }

    private void onSyncPrecallHistory() {
        List<Long> alStopKeys = new ArrayList<>();
        // The progress view is not shown here; it appears when DownloadManager sends the start
        // broadcast.
        alStopKeys = stop.getPKeys();
        DownloadManager.getInstance().startDownloadForPrecallHistory(alStopKeys);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    }

    @Override
    protected void onOnlineStatusRetrieved(final Boolean isOnline) {
        super.onOnlineStatusRetrieved(isOnline);
        // Online status only produces a toast when offline; it does not disable the sync action.
        if (!isOnline) {
            showShortToast(getString(R.string.add_item_no_network_message));
        }
    }

    private void setStop() {
        stop = RouteStore.getInstance().getStopBy(getIntent());
        updateLastSyncTime();
    }

    public IStop getStop() {
        return stop;
    }

    private void setupListView() {
        listView = (ExpandableListView) findViewById(R.id.precallList);
        adapter = new PrecallHistoryAdapter(this);
        listView.setAdapter(adapter);
        listView.setEmptyView(findViewById(R.id.empty_precall_history));
        // Expands the groups the adapter holds at setup; LoadData expands again after each load
        // because new groups start collapsed.
        expandAllGroups();
        // Groups stay expanded; clicks on a group header are consumed
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                return true;
            }
        });
    }

    private void expandAllGroups() {
        int groupCount = adapter.getGroupCount();
        for (int i = 0; i < groupCount; i++) {
            listView.expandGroup(i);
        }
    }

    private void subscribeBroadcastReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("precallhistory-data-complete");
        filter.addAction("precallhistory-data-Start");
        LocalBroadcastManager.getInstance(this).registerReceiver(this.broadcastReceiver, filter);
    }

    private void unSubscribeBroadcastReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    /**
     * Public entry point that runs the same load as bindData, including the skip while a download
     * is in progress.
     */
    public void reloadData() {
        bindData();
    }

    /**
     * Both outcomes reload the list; a failure also shows the Message extra as a long toast.
     */
    private void onDownloadComplete(final Intent intent) {
        if (intent.getBooleanExtra("IsSuccess", false)) {
            Utility.logInfo("ETrack_RoutesActivity", PrecallHistoryActivity.this.getString(R.string.log_msg_sync_completed));
            bindData();
        } else {
            this.bindData();
            showLongToast(intent.getStringExtra("Message"));
        }
    }

    private void bindData() {
        // While the download flag is set no load starts; the completion broadcast calls this again
        // to bring in the downloaded data.
        if (!isDownloadingAnything()) {
            new LoadData().execute();
        }
    }

    private void showDownloadProgress(){
        invalidateOptionsMenu();
        showProgressBarWithText(getString(R.string.precallhistory_activity_sync_precalls));
    }

    private void hideProgressBar() {
        invalidateOptionsMenu();
        findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
        findViewById(R.id.precallListParent).setVisibility(View.VISIBLE);
    }

    /**
     * The list is always hidden; the progress layout and text are only shown for a non-null
     * message, so null leaves the area blank.
     */
    private void showProgressBarWithText(final String message) {
        if (message != null) {
            final View progressBarText = findViewById(R.id.progressBarText);
            ((TextView) progressBarText).setText(message);
            progressBarText.setVisibility(View.VISIBLE);
            findViewById(R.id.progressBarLayout).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.precallListParent).setVisibility(View.GONE);
    }

    private void updateLastSyncTime(){
        // Formats the stop's stored precall-history sync time in 12-hour form and puts it into the
        // localized last-updated label.
        String precallHistoryLastUpdatedTime = Utility.displayDateTime12hrFormat(stop.getPrecallHistoryLastSync());
        lastSync.setText(String.format(Utility.getResourceString(R.string.precallhistory_last_updated_label),precallHistoryLastUpdatedTime));

    }

    /**
     * Shows progress before starting, builds the group view models for the current stop off the
     * main thread, then swaps them into the adapter and re-expands every group.
     */
    class LoadData extends AsyncTask<Void, Void, List<StopPrecallHistoryGroupViewModel>> {
        @Override
        protected void onPreExecute() {
            showProgressBarWithText(getString(R.string.precallhistory_activity_sync_precalls));
        }

        @Override
        protected List<StopPrecallHistoryGroupViewModel> doInBackground(final Void... voids) {
            return StopPrecallHistoryGroupViewModel.mapFrom(stop);
        }

        @Override
        protected void onPostExecute(final List<StopPrecallHistoryGroupViewModel> data) {
            hideProgressBar();
            adapter.updateData(data);
            expandAllGroups();
        }
    }
}
