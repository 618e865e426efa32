/*
 * Lets the user split stops out of one combined stop. The combined stop comes from the launching
 * intent through RouteStore and heads the screen, and its member stops fill a list in modal
 * multiple-choice mode. Checking rows opens an action mode whose title counts the checked rows,
 * and each change of a check rebuilds stopsToUnCombine from the checked positions. The uncombine
 * action ungroups the chosen stops and refreshes the route in RouteStore. Closing the action mode
 * after that returns to StopsActivity for the same route with CLEAR_TOP and finishes this screen.
 */
package com.belritra.mobile1.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.UnCombineStopsAdapter;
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

public class UnCombineStopsActivity extends BaseActivity {

    final StopSummaryHandler stopSummaryHandler = new StopSummaryHandler();
    UnCombineStopsAdapter unCombineStopsAdapter;
    /**
     * The combined stop being split. setHeaderView casts it to CombinedStop, so the intent must
     * identify a combined stop.
     */
    private IStop stop;
    /**
     * Holds each stop key reported by the adapter's tap listener; a second tap on the same key
     * removes it.
     */
    ArrayList<Long> selectedStops = new ArrayList<>();
    /**
     * The stops picked for splitting. syncStopsToUnCombine keeps it equal to the checked rows, and
     * it is emptied when the action mode closes.
     */
    List<Stop> stopsToUnCombine = new ArrayList<>();
    /**
     * Set only when the uncombine action runs. onDestroyActionMode then leaves for StopsActivity
     * instead of staying here.
     */
    boolean shouldResign = false;

    private void bindData() {
        unCombineStopsAdapter.updateData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * When the choice leaves exactly one stop of the group unchosen, that stop is ungrouped too.
     * Example: in a group of 3 with 2 chosen, 3 == 2 + 1, so all 3 are ungrouped; with 1 chosen, 3
     * != 2, so only that one is. Stops are ungrouped from the end of the list toward the start.
     */
    private void unCombineSelectedStops() {
        List<Stop> stops = RouteStore.getInstance().getStopsCombinedWith(stop);
        List<Stop> targetStopsToUnCombine;
        if (stops.size() == stopsToUnCombine.size() + 1) {
            targetStopsToUnCombine = stops;
        } else {
            targetStopsToUnCombine = stopsToUnCombine;
        }

        for (int i = targetStopsToUnCombine.size() - 1; i >= 0; i--) {
            Stop aStop = targetStopsToUnCombine.get(i);
            aStop.unGroupMe();
        }

        RouteStore.getInstance().updateStopsForRoute(stop.getRoutePKey());
        // The toast counts the stops chosen, so when the whole group is ungrouped it shows one
        // fewer than were actually ungrouped.
        showShortToast(String.format("%d stop(s) uncombined", stopsToUnCombine.size()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds on each return so the adapter shows the current members of the combined stop.
        invalidateOptionsMenu();
        bindData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uncombine_stops);
        // Must come before initializeListView, which builds the adapter and the header from this
        // stop.
        setStop();
        initializeListView();
        Analytic.sendScreenView("UnCombineStopsActivity");
    }

    private void setStop() {
        stop = RouteStore.getInstance().getStopBy(getIntent());
    }

    private void initializeListView() {
        final UnCombineStopsActivity activity = this;
        Long routePKey = getIntent().getLongExtra("routePKey", -1);
        // With the extra missing, no adapter or listeners are built and hideProgressBar is not
        // called.
        if (routePKey != -1) {
            unCombineStopsAdapter = new UnCombineStopsAdapter(stop);
            unCombineStopsAdapter.setOnItemTapListener(new StopSummaryView.IStopItemTapListener() {
                @Override
                public void onItemTapped(long stopPKey, StopItemType itemType) {
                    if (selectedStops.contains(stopPKey)) {
                        // The key is boxed, so this removes by value rather than by index.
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
            listView.setAdapter(unCombineStopsAdapter);
            listView.setEmptyView(findViewById(R.id.empty_stops));
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> av, View v, int index, long arg3) {
                    // Always checks the row and never unchecks it. In multiple-modal choice mode,
                    // checking a row starts the action mode if it is not already running.
                    listView.setItemChecked(index, true);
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
                public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                      long id, boolean checked) {
                    // Each check change rebuilds stopsToUnCombine from the checked rows, so the
                    // list and the checked rows stay in step.
                    syncStopsToUnCombine(listView);
                    int checkedCount = listView.getCheckedItemCount();
                    // The title format takes the checked row count; with 2 checked rows its
                    // placeholder is filled with 2.
                    mode.setTitle(String.format(getString(R.string.uncombine_stops_context_menu_title), checkedCount));
                    Utility.setStatusBarActionColor(getWindow(), ETrackApp.getApp().getBaseContext());
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    mode.getMenuInflater().inflate(R.menu.uncombine_stops_menu, menu);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

                    // Returning false tells the framework that the menu was not changed.
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    boolean result = true;
                    if (item.getItemId() == R.id.uncombineStops) {
                        // The selection is rebuilt once more from the checked rows just before
                        // ungrouping. mode.finish then triggers onDestroyActionMode, which moves
                        // back to the stops list.
                        shouldResign = true;
                        syncStopsToUnCombine(listView);
                        unCombineSelectedStops();
                        mode.finish();
                    } else {
                        result = false;
                    }

                    return result;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // Runs after the uncombine action and after a plain dismissal alike. Clearing
                    // stopsToUnCombine here keeps a dismissed selection from carrying into the
                    // next one.
                    Utility.setStatusBarDefaultColor(getWindow(), ETrackApp.getApp().getBaseContext());
                    onListItemTap(-1);
                    if (shouldResign) {
                        gotoStopsActivity();
                    }
                }

            });

            hideProgressBar();
        }
    }

    private void setHeaderView() {
        CombinedStopSummaryView stopSummary = (CombinedStopSummaryView) findViewById(R.id.headerCombinedStopSummary);
        stopSummary.setVisibility(View.VISIBLE);
        findViewById(R.id.headerStopSummary).setVisibility(View.GONE);
        stopSummary.setStop((CombinedStop) stop);
    }

    /**
     * Index -1 clears the selection; any other index toggles that adapter item in
     * stopsToUnCombine. The options menu is refreshed whenever one stop or none stays chosen.
     */
    private void onListItemTap(int index) {
        if (index == -1) {
            stopsToUnCombine.clear();

        } else {
            Stop stop = unCombineStopsAdapter.getItem(index);
            if (stopsToUnCombine.contains(stop)) {
                stopsToUnCombine.remove(stop);
            } else {
                stopsToUnCombine.add(stop);
            }

            if (stopsToUnCombine.size() <= 1) {
                invalidateOptionsMenu();
            }
        }

    }

    /**
     * The checked-positions array can hold false entries for rows that were unchecked, so only
     * true values add a stop. Clearing first makes each toggle an add.
     */
    private void syncStopsToUnCombine(ListView listView) {
        onListItemTap(-1);
        SparseBooleanArray checkedPositions = listView.getCheckedItemPositions();
        for (int k = 0; k < checkedPositions.size(); k++) {
            if (checkedPositions.valueAt(k)) {
                onListItemTap(checkedPositions.keyAt(k));
            }
        }
    }

    private void hideProgressBar() {
        findViewById(R.id.stopProgressBarLayout).setVisibility(View.GONE);
        findViewById(R.id.stopActivityParent).setVisibility(View.VISIBLE);
    }

    /**
     * CLEAR_TOP with the route key brings the stops list for this route to the front and removes
     * the screens above it, and then this screen finishes.
     */
    private void gotoStopsActivity() {
        startActivity(new Intent(getBaseContext(), StopsActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("routePKey", this.stop.getRoutePKey()));
        finish();
    }

}
