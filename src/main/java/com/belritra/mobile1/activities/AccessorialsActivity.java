/*
 * Shows a stop's accessorial charges in an always-expanded list, and offers an add action only
 * when more can be added. onCreate resolves the stop from the launching intent and wires the
 * adapter. Each onResume starts two independent background tasks. One loads the grouped
 * accessorials into the adapter behind a progress view. The other loads the available accessorials
 * to decide whether the add menu item is shown. The add item opens AddAccessorialsActivity with
 * the stop's details, and the adapter's refresh callback restarts this activity with the same
 * intent.
 */
package com.belritra.mobile1.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.AccessorialAdapter;
import com.belritra.mobile1.adapters.model.AccessorialGroupViewModel;
import com.belritra.mobile1.adapters.model.AvailableAccessorialGroupViewModel;
import com.belritra.mobile1.framework.RouteStore;
import com.belritra.mobile1.model.IStop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Activity to show the accessorial items for this stop
 */
public class AccessorialsActivity extends BaseActivity implements AccessorialAdapter.RefreshActivity {

    private IStop stop;
    private AccessorialAdapter accessorialAdapter;
    private ExpandableListView listView;
    /**
     * Starts true so the add item is visible until the availability task reports back;
     * onPrepareOptionsMenu reads this flag every time the menu is invalidated.
     */
    private boolean showAddMenu = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accessorials);

        setStop();
        setupListView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        this.invalidateOptionsMenu();//update accessorial menu
        // Loading in onResume rather than onCreate means the list and menu are rebuilt whenever
        // the user returns from the add screen.
        bindData();
    }

    private void setStop() {
        stop = RouteStore.getInstance().getStopBy(getIntent());
    }

    private void bindData() {
        // The two tasks finish in no fixed order; each one calls invalidateOptionsMenu on
        // completion, so the menu ends up reflecting the latest showAddMenu either way.
        new LoadData().execute();
        new AvailableAccessorialsLoadData().execute();
    }

    private void setupListView() {
        listView = (ExpandableListView) findViewById(R.id.listView);
        // The adapter starts without data; LoadData fills it later through updateData.
        accessorialAdapter = new AccessorialAdapter(this, stop);
        accessorialAdapter.setOnRefreshCallBack(this);
        listView.setAdapter(accessorialAdapter);
        listView.setEmptyView(this.findViewById(R.id.no_stop_accessorials));//this view is shown when there are no accessorials to show

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                                        long id) {
                // Consuming the click keeps the groups expanded by expandAllGroups.
                return true;//without this a group collapses when clicked
            }
        });
    }

    private void expandAllGroups() {
        // The group count comes from the adapter, so this must run after updateData or it expands
        // nothing.
        int groupCount = accessorialAdapter.getGroupCount();
        for (int i = 0; i < groupCount; i++) {
            listView.expandGroup(i);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem addBarcodeMenuItem = menu.findItem(R.id.add_menu);
        addBarcodeMenuItem.setVisible(showAddMenu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.add_menu:
                onAddAccessorial();
                break;
            default:
                break;
        }
        // Returns true for every item, including ones this switch does not handle.
        return true;
    }

    private void onAddAccessorial() {
        startActivity(
                addStopInformationToIntent(new Intent(getApplicationContext(), AddAccessorialsActivity.class)));
    }

    public Intent addStopInformationToIntent(Intent intent) {
        return addStopInformationToIntent(intent, stop);
    }

    @Override
    public void RefreshActivity() {
        // Finishing and then starting the same intent rebuilds the screen, so the stop is looked
        // up again through RouteStore and both tasks reload.
        finish();
        startActivity(getIntent());
    }

    /**
     * show progressBar
     */
    private void showProgressBarWithText(String title) {
        // A null title skips the text and the progress layout, but the list is still hidden.
        if (title != null) {
            View progressBarText = findViewById(R.id.progressBarText);
            ((TextView) progressBarText).setText(title);
            progressBarText.setVisibility(View.VISIBLE);
            findViewById(R.id.progressBarLayout).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.accessorialListParent).setVisibility(View.GONE);
    }

    /**
     * hide progressBar
     */
    private void hideProgressBar() {
        // The menu is invalidated here as well, so onPrepareOptionsMenu runs again once loading
        // ends.
        invalidateOptionsMenu();
        findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
        findViewById(R.id.accessorialListParent).setVisibility(View.VISIBLE);
    }

    private void getData(ArrayList<HashMap<String, String>> availableAccessorials) {

        // For example, an empty available list hides the add item, and so does a completed stop
        // even when items are available.
        if (availableAccessorials.size() == 0 || stop.isComplete()) {
            showAddMenu = false;
        } else {
            showAddMenu = true;
        }
        invalidateOptionsMenu();
    }

    class AvailableAccessorialsLoadData extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(Void... voids) {
            return AvailableAccessorialGroupViewModel.mapFrom(stop);
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> availableAccessorials) {
            getData(availableAccessorials);
        }
    }

    class LoadData extends AsyncTask<Void, Void, List<AccessorialGroupViewModel>> {
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the list is already hidden while the
            // mapping runs.
            showProgressBarWithText(getString(R.string.accessorials_loading));
        }

        @Override
        protected List<AccessorialGroupViewModel> doInBackground(Void... voids) {
            // Runs off the UI thread; only onPostExecute touches the adapter and views.
            return AccessorialGroupViewModel.mapFrom(stop);
        }

        @Override
        protected void onPostExecute(List<AccessorialGroupViewModel> accessorials) {
            hideProgressBar();
            accessorialAdapter.updateData(accessorials);
            expandAllGroups();
        }
    }
}
