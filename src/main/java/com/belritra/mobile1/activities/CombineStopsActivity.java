/*
 * Lets the user pick other stops to combine with the stop named in the intent, then merges them
 * and returns to the stop list. Rows are chosen in a multi-choice modal action mode. Each check or
 * uncheck rebuilds stopsToCombine from the list's checked positions. The combine action adds the
 * current stop and merges every chosen stop into its first underlying Stop under the lowest group
 * id. It then refreshes the route in RouteStore. Closing the action mode clears the selection and,
 * only after a combine, goes back to StopsActivity.
 */
package com.belritra.mobile1.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.CombineStopsAdapter;
import com.belritra.mobile1.adapters.model.StopViewModel;
import com.belritra.mobile1.controls.CombinedStopSummaryView;
import com.belritra.mobile1.controls.StopSummaryView;
import com.belritra.mobile1.framework.Analytic;
import com.belritra.mobile1.framework.AnimationFactory;
import com.belritra.mobile1.framework.Animations;
import com.belritra.mobile1.framework.Interpolators;
import com.belritra.mobile1.framework.RouteStore;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.handlers.StopSummaryHandler;
import com.belritra.mobile1.model.CombinedStop;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.data.Stop;

import java.util.ArrayList;
import java.util.List;

public class CombineStopsActivity extends BaseActivity {

    CombineStopsAdapter combineStopsAdapter;
    private IStop stop;
    /**
     * Used by the tap listener to act on a tapped stop summary item.
     */
    final StopSummaryHandler stopSummaryHandler = new StopSummaryHandler();
    /**
     * Set only by the combine action and read when the action mode closes, so leaving the mode
     * without combining stays on this screen.
     */
    boolean shouldResign = false;
    /**
     * Toggled by the tap listener, separately from stopsToCombine.
     */
    ArrayList<Long> selectedStops = new ArrayList<Long>();
    List<IStop> stopsToCombine = new ArrayList<IStop>();

    private void bindData() {
        combineStopsAdapter.updateData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    private void combineSelectedStops() {
        // Every chosen stop, the current one included, is merged into the first Stop of the
        // current stop, whether that is a single or a combined stop.
        Stop baseStop = stop.getStops().get(0);
        stopsToCombine.add(stop);
        // the combined group takes the lowest group id among the stops
        Integer groupId = baseStop.groupId;
        for (IStop aStop : stopsToCombine) {
            if (groupId < aStop.getGroupId())
                continue;
            groupId = aStop.getGroupId();
        }
        for(IStop aStop : stopsToCombine) {
            aStop.combineStopInGroup(baseStop);
            aStop.markGroupedFor(groupId);
        }
        RouteStore.getInstance().updateStopsForRoute(stop.getRoutePKey());

        // The count includes the current stop; two chosen rows report "3 stops combined".
        showShortToast(String.format("%d stops combined", stopsToCombine.size()));
    }

@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the options menu and reloads the adapter each time the screen comes back, so
        // the list reflects any route changes made elsewhere.
        invalidateOptionsMenu();
        bindData();
    }

@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_combine_stops);
        setStop();
        initializeListView();
        Analytic.sendScreenView("CombineStopsActivity");
    }

    private void setStop() {
        stop = RouteStore.getInstance().getStopBy(getIntent());
    }

    private void initializeListView() {
        combineStopsAdapter = new CombineStopsAdapter(stop);
        final CombineStopsActivity activity = this;
        combineStopsAdapter.setOnItemTapListener(new StopSummaryView.IStopItemTapListener() {
            @Override
            public void onItemTapped(long stopPKey, StopItemType itemType) {
                if( selectedStops.contains(stopPKey)) {
                    // stopPKey is boxed to Long, so this is remove(Object) and removes the key,
                    // not an index.
                    selectedStops.remove(stopPKey);
                } else {
                    selectedStops.add(stopPKey);
                }
                stopSummaryHandler.handle(activity, stopPKey, itemType);
            }
        });

        setHeaderView();

        final ListView listView = (ListView) findViewById(R.id.stop_list);

        listView.setLayoutAnimation(AnimationFactory.getListController(this, Interpolators.Overshoot, Animations.FadeIn, Animations.ScaleUp));
        listView.setAdapter(combineStopsAdapter);
        listView.setEmptyView(findViewById(R.id.empty_stops));
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long stopPKey) {
                    // A plain click only checks the row, which starts the action mode; unchecking
                    // happens through the action mode.
                    listView.setItemChecked(i, true);
            }
        });
        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listView.getItemAtPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // Every check or uncheck rebuilds stopsToCombine from the checked rows, so both lists
                // stay in step while the mode is open.
                syncStopsToCombine(listView);
                int checkedCount = listView.getCheckedItemCount();
                mode.setTitle(String.format(CombineStopsActivity.this.getString(R.string.combine_stops_context_menu_title), checkedCount));
                Utility.setStatusBarActionColor(getWindow(), ETrackApp.getApp().getBaseContext());
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.combine_stops_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // Returning false tells the system the action menu needs no update after creation.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                boolean handled = false;
                if (menuItem.getItemId() == R.id.combineStops){
                    shouldResign = true;
                    syncStopsToCombine(listView);
                    // The list is re-synced first so the merge uses exactly the rows checked at
                    // this moment.
                    combineSelectedStops();
                    actionMode.finish();
                    handled = true;
                }
                return handled;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                Utility.setStatusBarDefaultColor(getWindow(), ETrackApp.getApp().getBaseContext());
                // Passing -1 empties stopsToCombine, so a later action mode starts from nothing.
                onListItemTap(-1);
                if (shouldResign) {
                    gotoStopsActivity();
                }
            }
        });
        hideProgressBar();
    }

    private void setHeaderView() {
        // Only one of the two header views is shown; the cast matches the view to the kind of
        // stop.
        if (stop.isCombinedStop()) {
            CombinedStopSummaryView stopSummary = (CombinedStopSummaryView) findViewById(R.id.headerCombinedStopSummary);
            stopSummary.setVisibility(View.VISIBLE);
            findViewById(R.id.headerStopSummary).setVisibility(View.GONE);
            stopSummary.setStop((CombinedStop) stop);
        } else {
            StopSummaryView stopSummary = (StopSummaryView) findViewById(R.id.headerStopSummary);
            stopSummary.setVisibility(View.VISIBLE);
            findViewById(R.id.headerCombinedStopSummary).setVisibility(View.GONE);
            stopSummary.setModel(StopViewModel.mapFrom((Stop) stop));
        }
    }

    private void onListItemTap(int selectedPrefIndex) {
        // -1 is the reset signal; any other value is an adapter position whose stop is toggled in
        // or out.
        if (selectedPrefIndex == -1) {
            stopsToCombine.clear();
        } else {

            IStop stop = combineStopsAdapter.getItem(selectedPrefIndex);
            if (stopsToCombine.contains(stop)) {
                stopsToCombine.remove(stop);
            } else {
                stopsToCombine.add(stop);
            }
            // Refreshes the menu when the selection drops to one stop or none.
            if (stopsToCombine.size() <= 1) {
                invalidateOptionsMenu();
            }
        }
    }

    private void syncStopsToCombine(ListView listView) {
        onListItemTap(-1);
        // The array can hold false entries for rows that were unchecked, hence the valueAt test
        // before adding.
        SparseBooleanArray checkedPositions = listView.getCheckedItemPositions();
        for (int k = 0; k < checkedPositions.size(); k++) {
            if (checkedPositions.valueAt(k)) {
                onListItemTap(checkedPositions.keyAt(k));
            }
        }
    }

    private void hideProgressBar() {
        // Swaps the loading layout for the content once the list is set up.
        findViewById(R.id.stopProgressBarLayout).setVisibility(View.GONE);
        findViewById(R.id.stopActivityParent).setVisibility(View.VISIBLE);
    }

    private void gotoStopsActivity() {
        // CLEAR_TOP brings back an existing StopsActivity for this route, and this screen
        // finishes.
        startActivity(new Intent(getBaseContext(), StopsActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("routePKey", stop.getRoutePKey()));
        finish();
    }
}
