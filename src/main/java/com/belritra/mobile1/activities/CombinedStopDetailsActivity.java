/*
 * Shows one combined stop, which groups several stops, as a header summary plus a list of its
 * member stops, and routes the options menu to arrive, un-arrive, complete, ETA and navigation
 * screens. setupData resolves the stop from the launching intent and builds the StopHandler, the
 * header and the list adapter, so it must run before onResume calls bindData. StopHandler performs
 * the arrive and un-arrive work and calls back into this activity through its listener. Results
 * from screens it launched return through onActivityResult and feed back into the same handler.
 * Menu visibility is recomputed from the stop's state whenever data is rebound.
 */
package com.belritra.mobile1.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.CombinedStopDetailsAdapter;
import com.belritra.mobile1.adapters.model.StopViewModel;
import com.belritra.mobile1.controls.CombinedStopSummaryView;
import com.belritra.mobile1.controls.EtrackAlertDialogBuilder;
import com.belritra.mobile1.controls.StopSummaryView;
import com.belritra.mobile1.framework.Analytic;
import com.belritra.mobile1.framework.AndroidUtils;
import com.belritra.mobile1.framework.AppCache;
import com.belritra.mobile1.framework.Constants;
import com.belritra.mobile1.framework.RouteStore;
import com.belritra.mobile1.handlers.StopHandler;
import com.belritra.mobile1.handlers.StopSummaryHandler;
import com.belritra.mobile1.model.CombinedStop;

import java.util.List;

public class CombinedStopDetailsActivity extends BaseActivity {
    /**
     * Replaced on every new intent; all menu actions and child-screen intents read the current
     * value.
     */
    private CombinedStop combinedStop;
    /**
     * Rebuilt alongside combinedStop so its callbacks always act on the stop currently shown.
     */
    private StopHandler stopHandler;
    private final StopSummaryHandler stopSummaryHandler = new StopSummaryHandler();
    private CombinedStopDetailsAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_combined_stop);

        Intent intent = getIntent();
        setupData(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setupData(intent);
    }

    /**
     * The result is cast to CombinedStop, so the intent must identify a combined stop; any other
     * stop type fails the cast.
     */
    private void setupData(Intent intent) {
        combinedStop = (CombinedStop) RouteStore.getInstance().getStopBy(intent);
        stopHandler = new StopHandler(CombinedStopDetailsActivity.this, combinedStop);
        // Both callbacks rebind the screen; a successful arrive may also open the services or
        // items screen.
        stopHandler.setStopEventHandler(new StopHandler.StopEventListener() {
            @Override
            public void afterArrive() {
                onSuccessfulArrive();
            }

            @Override
            public void afterUnArrive() {
                onSuccessfulUnarrive();
            }
        });

        setupStopHeader();
        setupListView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.shipment_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean shouldShowNotificationBadge() {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // With no stop loaded, items keep whatever visibility the inflated menu gives them.
        // Exceptions and directions are never toggled here, so they always keep their inflated
        // state.
        if (combinedStop != null) {
            menu.findItem(R.id.shipment_menu_update_eta).setVisible(combinedStop.canUpdateETA());
            menu.findItem(R.id.shipment_menu_arrive).setVisible(combinedStop.canArrive());
            menu.findItem(R.id.shipment_menu_un_arrive).setVisible(combinedStop.canUnArrive());
            menu.findItem(R.id.shipment_menu_add_note).setVisible(false);
            menu.findItem(R.id.shipment_menu_instruction).setVisible(false);
            menu.findItem(R.id.shipment_menu_combine_stop).setVisible(combinedStop.canCombine());
            menu.findItem(R.id.shipment_menu_uncombine_stop).setVisible(combinedStop.canUnCombine());

            boolean hasServices = combinedStop.hasServices();
            // Items and services are exclusive: a stop with services shows only the services
            // entry, even if it also has items.
            menu.findItem(R.id.shipment_menu_items).setVisible(!hasServices && combinedStop.hasItems());
            menu.findItem(R.id.shipment_menu_add_item).setVisible(false);
            menu.findItem(R.id.shipment_menu_accessorials).setVisible((combinedStop.hasArrived() || combinedStop.isComplete()));
            menu.findItem(R.id.shipment_menu_services).setVisible(hasServices);
            menu.findItem(R.id.shipment_menu_complete).setVisible(combinedStop.canComplete());
            menu.findItem(R.id.shipment_menu_summary).setVisible(combinedStop.isComplete());
            menu.findItem(R.id.shipment_menu_photos).setVisible(false);
            menu.findItem(R.id.shipment_menu_precall_history).setVisible(combinedStop.ShoudlShowPrecallHistory());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.shipment_menu_arrive) {
            // Only one stop per route may be arrived at a time; if the driver is already arrived
            // elsewhere on this route, an OK-only dialog is shown and arrive is not attempted.
            boolean isArrivedOnOtherStop = AppCache.getInstance().isDriverArrivedOnAnyStopOfTheRoute(combinedStop.getRoutePKey());
            if (!isArrivedOnOtherStop) {
                arrive();
            } else {
                AlertDialog.Builder builder = new EtrackAlertDialogBuilder(this);
                builder.setTitle(R.string.cannot_arrive_title);
                builder.setMessage(R.string.cannot_arrive_message);
                builder.setPositiveButton(R.string.ok_button_text, null);
                builder.show();
            }
        } else if (itemId == R.id.shipment_menu_un_arrive) {
            onUnArrive();
        } else if (itemId == R.id.shipment_menu_summary) {
            onViewSummary();
        } else if (itemId == R.id.shipment_menu_complete) {
            onComplete();
        } else if (itemId == R.id.shipment_menu_update_eta) {
            onUpdateETA();
        } else if (itemId == R.id.shipment_menu_exceptions) {
            goToExceptionsScreen();
        } else if (itemId == R.id.shipment_menu_items) {
            goToItemListScreen();
        } else if (itemId == R.id.shipment_menu_services) {
            goToServicesScreen();
        } else if (itemId == R.id.shipment_menu_accessorials) {
            goToAccessorialsScreen();
        } else if (itemId == R.id.shipment_menu_directions) {
            AndroidUtils.showDirectionsTo(this, combinedStop.getAddress());
        } else if (itemId == R.id.shipment_menu_uncombine_stop) {
            goToUnCombineStopsScreen();
        } else if (itemId == R.id.shipment_menu_combine_stop) {
            goToCombineStopsScreen();
        } else if (itemId == R.id.shipment_menu_precall_history) {
            goToStopPrecall();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the menu, because state may have changed in screens opened from here.
        invalidateOptionsMenu();
        bindData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request REQUEST_LOAD_IN_SCAN with result Arrived runs the same post-arrive path as the
        // handler's afterArrive callback; result ArrivalCancelled returns with no action.
        if (requestCode == Constants.RequestCode.REQUEST_LOAD_IN_SCAN) {
            if (resultCode == Constants.ResultCodes.Arrived) {
                onSuccessfulArrive();
                return;
            }
            if (resultCode == Constants.ResultCodes.ArrivalCancelled) {
                return;
            }
        }
        // Request Serial_Number falls through to the item screen for any result other than
        // RESULT_OK, including a cancel.
        if (requestCode == Constants.RequestCode.Serial_Number) {
            // On success complete the stop, otherwise go on to the items
            if (resultCode == Activity.RESULT_OK) {
                onComplete();
                return;
            }

            stopHandler.navigateToItemScreen();
        }

        // Request Checklist is handed back to StopHandler only on RESULT_OK; any other result is
        // ignored.
        if (requestCode == Constants.RequestCode.Checklist && resultCode == Activity.RESULT_OK) {
            stopHandler.onChecklistComplete();
        }
    }

    private void onUnArrive() {
        stopHandler.unArrive();
    }

    private void onSuccessfulUnarrive() {
        bindData();
    }

    private void arrive() {
        stopHandler.arrive(false);
    }

    /**
     * Services take priority over items: a stop with both opens the services screen, and a stop
     * with neither stays on this screen.
     */
    private void onSuccessfulArrive() {
        showShortToast(getString(R.string.arrived_at_stop));
        bindData();
        if (combinedStop.hasServices()) {
            goToServicesScreen();
        } else if (combinedStop.hasItems()) {
            goToItemListScreen();
        }
    }

    /**
     * The adapter must already exist, because setupListView creates it in setupData, which runs
     * before onResume calls this.
     */
    private void bindData() {
        ((CombinedStopSummaryView) findViewById(R.id.stopSummary)).setStop(combinedStop);
        // Re-maps the member stops from combinedStop, so status changes made by arrive or complete
        // appear in the list.
        adapter.updateData(getStops());
        invalidateOptionsMenu();
    }

    private void onComplete() {
        stopHandler.onComplete();
    }

    private void onViewSummary() {
        stopHandler.onViewSummary();
    }

    private void setupStopHeader() {
        CombinedStopSummaryView stopSummary = (CombinedStopSummaryView) findViewById(R.id.stopSummary);
        stopSummary.setData(combinedStop, this);
    }

    private void setupListView() {
        // The list rows come from StopViewModel.mapFrom, and getStops is called again on each
        // rebind.
        adapter = new CombinedStopDetailsAdapter(getStops());
        final CombinedStopDetailsActivity activity = CombinedStopDetailsActivity.this;
        // A tap on a sub-item inside a row goes to StopSummaryHandler with that stop's key. A tap
        // on the row itself opens StopDetailsActivity instead.
        adapter.setOnItemTapListener(new StopSummaryView.IStopItemTapListener() {
            @Override
            public void onItemTapped(long stopPKey, StopSummaryView.IStopItemTapListener.StopItemType itemType) {
                stopSummaryHandler.handle(activity, stopPKey, itemType);
            }
        });

        ListView listView = (ListView) findViewById(R.id.stopList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long stopPKey) {
                showShipmentDetailsActivity(stopPKey);
            }
        });
    }

    private List<StopViewModel> getStops() {
        return StopViewModel.mapFrom(combinedStop);
    }

    private void showShipmentDetailsActivity(long stopPKey) {
        startActivity(new Intent(this, StopDetailsActivity.class).putExtra("stopPKey", stopPKey));
    }

    private void goToItemListScreen() {
        startActivity(addCombinedStopInformationToIntent(new Intent(this, ShipmentItemsActivity.class)));
    }

    private void goToServicesScreen() {
        startActivity(addCombinedStopInformationToIntent(new Intent(this, ServicesActivity.class)));
    }

    private void goToCombineStopsScreen() {
        startActivity(addCombinedStopInformationToIntent(new Intent(this, CombineStopsActivity.class)));
    }

    private void goToUnCombineStopsScreen() {
        startActivity(addCombinedStopInformationToIntent(new Intent(this, UnCombineStopsActivity.class)));
    }

    public void goToExceptionsScreen() {
        startActivity(addCombinedStopInformationToIntent(new Intent(this, StopExceptionsActivity.class)));
    }

    /**
     * All child screens get the combined stop's identifiers, not those of an individual member
     * stop.
     */
    private Intent addCombinedStopInformationToIntent(Intent intent) {
        return addStopInformationToIntent(intent, combinedStop);
    }

    private void onUpdateETA() {
        // If a pre-call was already initiated, the user must confirm before the ETA screen opens;
        // choosing "no" just closes the dialog.
        if (!combinedStop.isPreCallInitiated()) {
            showUpdateEtaScreen();
        } else {
            Analytic.setData("Activity", "UpdateEtaAfterSuccessPrecall", "StopsActivity", null);
            new EtrackAlertDialogBuilder(this).setMessage(R.string.success_eta_already_made_message).setNeutralButton(R.string.no, null).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    showUpdateEtaScreen();
                }
            }).show();
        }
    }

    private void showUpdateEtaScreen() {
        Analytic.setData("Activity", "UpdateEtaFromStops", "StopsActivity", null);
        startActivity(addCombinedStopInformationToIntent(new Intent(this, UpdateEtaActivity.class)));
    }

    private void goToStopPrecall() {
        startActivity(addCombinedStopInformationToIntent(new Intent(this, PrecallHistoryActivity.class)));
    }

    private void goToAccessorialsScreen() {
        startActivity(addCombinedStopInformationToIntent(new Intent(this, AccessorialsActivity.class)));
    }
}
