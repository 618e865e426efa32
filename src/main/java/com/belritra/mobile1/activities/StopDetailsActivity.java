/*
 * Shows the detail screen for one stop: a summary header, a list of detail rows built from the
 * stop, its shipment and its addresses, and an options menu whose entries follow the stop's state.
 * setupShipmentData loads the stop by key from the launching intent and builds a StopHandler whose
 * arrive and un-arrive callbacks refresh this screen. bindData rebuilds the header and list on
 * every resume, on each local "stop-event" broadcast received while resumed, and after a
 * successful arrive or un-arrive. Most menu actions start other activities keyed by the stop, or
 * go through StopHandler, and some results come back through onActivityResult. Adding an item runs
 * as a chain: online check, then scanner, then the add-item dialog, then the item list.
 */
package com.belritra.mobile1.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.ShipmentDetailsAdapter;
import com.belritra.mobile1.adapters.model.ShipmentDetailViewModel;
import com.belritra.mobile1.adapters.model.StopViewModel;
import com.belritra.mobile1.controls.AddItemAlertDialogBuilder;
import com.belritra.mobile1.controls.AddNoteAlertDialogBuilder;
import com.belritra.mobile1.controls.EtrackAlertDialogBuilder;
import com.belritra.mobile1.controls.StopSummaryView;
import com.belritra.mobile1.framework.Analytic;
import com.belritra.mobile1.framework.AndroidUtils;
import com.belritra.mobile1.framework.AppCache;
import com.belritra.mobile1.framework.Constants;
import com.belritra.mobile1.framework.PDFTools;
import com.belritra.mobile1.framework.Permission;
import com.belritra.mobile1.framework.RouteStore;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.handlers.PermissionChecker;
import com.belritra.mobile1.handlers.StopHandler;
import com.belritra.mobile1.handlers.StopSummaryHandler;
import com.belritra.mobile1.model.CombinedStop;
import com.belritra.mobile1.model.StopType;
import com.belritra.mobile1.model.data.Address;
import com.belritra.mobile1.model.data.InstructionsManual;
import com.belritra.mobile1.model.data.Service;
import com.belritra.mobile1.model.data.Shipment;
import com.belritra.mobile1.model.data.Stop;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StopDetailsActivity extends BaseActivity {
    /**
     * Reassigned on every setupShipmentData call, so after onNewIntent every method here works on
     * the newly loaded stop.
     */
    private Stop stop;
    ShipmentDetailsAdapter adapter;
    /**
     * Recreated together with stop, so its actions and callbacks always target the stop currently
     * shown.
     */
    StopHandler stopHandler;
    /**
     * Cached once per load from isIncludedInCombinedStop and not refreshed by bindData. While true
     * it hides the arrive, un-arrive, ETA, complete, summary and directions entries.
     */
    Boolean isGroupedStop;

    /**
     * Rebuilds header and list when another component posts a local "stop-event" broadcast. It is
     * registered in onResume and unregistered in onPause, so it only refreshes a visible screen.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("stop-event")) {
                bindData();
            }
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setupShipmentData(intent);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupShipmentData, because that method looks up the header
        // and list views by id.
        setContentView(R.layout.activity_shipment_details);
        Intent intent = getIntent();
        setupShipmentData(intent);

    }

    private void setupShipmentData(Intent intent) {
        // The key defaults to -1 when the intent has no stopPKey extra.
        long pkey = intent.getLongExtra("stopPKey", -1);
        stop = Stop.getByPKey(pkey);
        isGroupedStop = stop.isIncludedInCombinedStop();
        stopHandler = new StopHandler(this, stop);
        // Lets StopHandler report a finished arrive or un-arrive back here so the screen and menu
        // refresh. onActivityResult also calls onSuccessfulArrive for a load-in scan that ends in
        // Arrived.
        stopHandler.setStopEventHandler(new StopHandler.StopEventListener() {
            @Override
            public void afterArrive() {
                onSuccessfulArrive();
            }

            @Override
            public void afterUnArrive() {
                onSuccessfulUnArrive();
            }
        });
        // setupListView creates the adapter that bindData later reuses. bindData in onResume
        // therefore relies on this having run first in onCreate.
        setupStopHeader();
        setupListView();
        Analytic.sendScreenView("StopDetailsActivity");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stop state may have changed while paused, so the menu is rebuilt through
        // onPrepareOptionsMenu.
        invalidateOptionsMenu();
        subscribeBroadcastReceiver();
        bindData();
    }

    @Override
    protected void onPause() {
        unSubscribeToTheDownloadManager();
        super.onPause();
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

    /**
     * For example, a stop inside a combined stop hides arrive, un-arrive, ETA, complete, summary
     * and directions whatever its own flags say. Items, services, notes, accessorials and photos
     * still follow the stop itself.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (stop != null) {
            boolean hasServices = stop.hasServices();
            menu.findItem(R.id.shipment_menu_update_eta).setVisible(stop.canUpdateETA() && !isGroupedStop);
            menu.findItem(R.id.shipment_menu_arrive).setVisible(stop.canArrive() && !isGroupedStop);
            menu.findItem(R.id.shipment_menu_un_arrive).setVisible(stop.canUnArrive() && !isGroupedStop);
            // Items and Services never show together: when the stop has services, only Services
            // appears, even if items exist.
            menu.findItem(R.id.shipment_menu_items).setVisible(!hasServices && stop.hasItems());
            // Adding items needs both the stop's canAddItems flag and an arrival.
            menu.findItem(R.id.shipment_menu_add_item).setVisible(stop.canAddItems && stop.hasArrived());
            menu.findItem(R.id.shipment_menu_add_note).setVisible(stop.canComplete() && stop.canAddNotes());
            menu.findItem(R.id.shipment_menu_services).setVisible(hasServices);
            menu.findItem(R.id.shipment_menu_accessorials).setVisible(stop.hasArrived() || stop.isComplete());
            menu.findItem(R.id.shipment_menu_complete).setVisible(stop.canComplete() && !isGroupedStop);
            menu.findItem(R.id.shipment_menu_summary).setVisible(stop.isComplete() && !isGroupedStop);
            menu.findItem(R.id.shipment_menu_directions).setVisible(!isGroupedStop);
            // Shown only when at least one manual exists for the shipment, so goToManual is
            // reached from the menu with a non-empty list.
            menu.findItem(R.id.shipment_menu_instruction).setVisible(InstructionsManual.getInstructionsManualFor(stop.getShipment()).size() > 0);
            // Shown when the stop can combine and isGrouped() is false; the ternary yields the
            // same boolean as the condition.
            menu.findItem(R.id.shipment_menu_combine_stop).setVisible(stop.canCombine() && !stop.isGrouped() ? true : false);
            menu.findItem(R.id.shipment_menu_uncombine_stop).setVisible(stop.canUnCombine());
            menu.findItem(R.id.shipment_menu_precall_history).setVisible(stop.ShoudlShowPrecallHistory());
            preparePhotoMenu(menu.findItem(R.id.shipment_menu_photos), stop);
        }
        // Returning true keeps the menu displayable. The exceptions entry is not touched here, so
        // it keeps its state from the menu resource.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base result is ignored and true is always returned, so every item is treated as
        // handled here.
        super.onOptionsItemSelected(item);

        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.shipment_menu_arrive) {
            // Arrival is refused while AppCache reports the driver arrived at any stop of this
            // route. A dialog is shown instead of calling StopHandler.
            boolean isArrivedOnOtherStop = AppCache.getInstance().isDriverArrivedOnAnyStopOfTheRoute(stop.routePKey);
            if (!isArrivedOnOtherStop) {
                onArrive();
            } else {
                AlertDialog.Builder alertDialogBuilder = new EtrackAlertDialogBuilder(this);
                alertDialogBuilder.setTitle(R.string.cannot_arrive_title);
                alertDialogBuilder.setMessage(R.string.cannot_arrive_message);
                alertDialogBuilder.setPositiveButton(R.string.ok_button_text, null);
                alertDialogBuilder.show();
            }
        } else if (id == R.id.shipment_menu_un_arrive) {
            onUnArrive();
        } else if (id == R.id.shipment_menu_add_note) {
            showAddNoteScreen();
        } else if (id == R.id.shipment_menu_complete || id == R.id.shipment_menu_summary) {
            onComplete();
        } else if (id == R.id.shipment_menu_update_eta) {
            new StopSummaryHandler().handleUpdateEta(this, stop.pKey);
        } else if (id == R.id.shipment_menu_exceptions) {
            goToShipmentExceptionScreen();
        } else if (id == R.id.shipment_menu_items) {
            goToItemListScreen();
        } else if (id == R.id.shipment_menu_add_item) {
            onAddItem();
        } else if (id == R.id.shipment_menu_services) {
            goToServicesScreen();
        } else if (id == R.id.shipment_menu_accessorials) {
            goToAccessorialsScreen();
        } else if (id == R.id.shipment_menu_directions) {
            AndroidUtils.showDirectionsTo(this, stop.getAddress());
        } else if (id == R.id.shipment_menu_photos) {
            goToShipmentPhotoScreen(stop);
        } else if (id == R.id.shipment_menu_instruction) {
            goToManual();
        } else if (id == R.id.shipment_menu_uncombine_stop) {
            unCombineStop();
        } else if (id == R.id.shipment_menu_combine_stop) {
            combineStop();
        } else if (id == R.id.shipment_menu_precall_history) {
            goToStopPrecall();

        }
        return true;
    }

    private void goToStopPrecall() {
        startActivity(new Intent(getApplicationContext(), PrecallHistoryActivity.class)
                .putExtra("stopPKey", this.stop.pKey));
    }

    private void combineStop() {
        Intent i = new Intent(this, CombineStopsActivity.class);
        // stopPKey here carries getEntityId(), while most other screens get the pKey field.
        // addStopInformationToIntent adds further extras before launch.
        i.putExtra("stopPKey", stop.getEntityId());
        i.putExtra("routePKey", this.stop.routePKey);
        startActivity(addStopInformationToIntent(i, this.stop));
    }

    private void unCombineStop() {
        // The stop is uncombined in storage, then the route's cached stop list is refreshed before
        // returning to the stops list. This screen closes because the stop's grouping has changed.
        CombinedStop.uncombineStop(stop);
        RouteStore.getInstance().updateStopsForRoute(this.stop.routePKey);
        gotoStopsActivity();
        showShortToast("1 stop(s) uncombined");
    }

    private void goToManual() {
        // A single manual opens directly. Otherwise a picker lists the names in list order, so the
        // tapped index maps back to the same manual.
        final List<InstructionsManual> instructionsManuals = InstructionsManual.getInstructionsManualFor(this.stop.getShipment());
        if (instructionsManuals.size() == 1)
            goToInstructionManualScreen(instructionsManuals.get(0).path, instructionsManuals.get(0).type);
        else {
            ArrayList<String> manuals = new ArrayList<String>();
            for (InstructionsManual instructionsManual : instructionsManuals) {
                manuals.add(instructionsManual.name);
            }
            final String[] instructionsManualsStrings = manuals.toArray(new String[manuals.size()]);

            new EtrackAlertDialogBuilder(this)
                    .setTitle(R.string.select_manual)
                    .setItems(instructionsManualsStrings, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            goToInstructionManualScreen(instructionsManuals.get(which).path,instructionsManuals.get(which).type);
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    private void goToInstructionManualScreen(String path,String type) {

        PDFTools.showPDFUrl(this, path, type);
    }

    private void showAddNoteScreen() {
        // The note dialog is keyed by the stop's pKey.
        new AddNoteAlertDialogBuilder(this, stop.pKey).create().show();
    }

    /**
     * Request REQUEST_LOAD_IN_SCAN with result Arrived is handled as a successful arrival, and
     * result ArrivalCancelled is ignored; other results fall through. Request Serial_Number with
     * any result other than RESULT_OK opens the item screen. Because that result is not RESULT_OK,
     * the checks below do not run for it. Request Checklist finishes the checklist, and request
     * Add_item_scan_request carries the scanned barcode from the add-item scanner.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Constants.RequestCode.REQUEST_LOAD_IN_SCAN) {
            if (resultCode == Constants.ResultCodes.Arrived) {
                onSuccessfulArrive();
                return;
            } else if (resultCode == Constants.ResultCodes.ArrivalCancelled) {
                return;
            }
        }

        if (requestCode == Constants.RequestCode.Serial_Number) {
            if (resultCode == RESULT_OK) {
                onComplete();
                return;
            } else {
                stopHandler.navigateToItemScreen();
            }
        }
        // Reached for any request that did not return above, including a Serial_Number result that
        // is not RESULT_OK, for which nothing more happens here.
        if (resultCode == RESULT_OK) {
            if (requestCode == Constants.RequestCode.Checklist)
                stopHandler.onChecklistComplete();
            else if (requestCode == Constants.RequestCode.Add_item_scan_request) {
                // The barcode extra is set by the scanner started in gotoAddItemScannerActivity.
                String barcode = data.getStringExtra("barcode");
                captureNewItemData(barcode);
            }
        }
    }

    /**
     * Opens the scanner only when online; its result returns with request code
     * Add_item_scan_request.
     */
    @Override
    protected void onOnlineStatusRetrieved(Boolean isOnline) {
        super.onOnlineStatusRetrieved(isOnline);
        if (!isOnline) {
            showShortToast(getString(R.string.add_item_no_network_message));
        } else {
            gotoAddItemScannerActivity();
        }
    }

    private void onAddItem() {
        // The outcome arrives in onOnlineStatusRetrieved, which either shows a toast or opens the
        // scanner.
        queryOnlineStatus();
    }

    private void gotoAddItemScannerActivity() {
        // The scanner receives the stop's entity id under stopPKey.
        startActivityForResult(new Intent(this, AddItemBarcodeScanActivity.class).putExtra("stopPKey", stop.getEntityId()), Constants.RequestCode.Add_item_scan_request);
    }

    private void captureNewItemData(String barcode) {
        // The dialog gets the scanned barcode and reports a successful add through
        // mItemAddedListener.
        new AddItemAlertDialogBuilder(this, stop.getEntityId(), barcode, mItemAddedListener).create().show();
    }


    /**
     * Final step of the add-item chain. It refreshes the stop's item count so screens reading it
     * see the new item, shows a toast with the barcode substituted into the message, then opens
     * the item list.
     */
    private final AddItemAlertDialogBuilder.AddItemAlertDialogEventListener mItemAddedListener = new AddItemAlertDialogBuilder.AddItemAlertDialogEventListener() {
        @Override
        public void onItemAdd(String barcode) {
            stop.refreshItemCount();
            showShortToast(String.format(getString(R.string.add_item_successful_message), barcode));
            goToItemListScreen();
        }
    };

    /**
     * Rows are built in a fixed order. Optional rows are skipped when their value is null or
     * empty, zero or absent. Shipment type, account and ultimate consignee are always added, the
     * last showing the not-applicable text when there is no consignee. Row titles also act as keys
     * in onItemTap, so changing a title string changes what a tap does.
     */
    public List<ShipmentDetailViewModel> getData(Stop stop) {
        List<ShipmentDetailViewModel> data = new ArrayList<ShipmentDetailViewModel>();
        Shipment s = stop.getShipment();

        Address address = stop.getAddress();

        if (!Utility.isNullOrEmpty(address.phone))
            data.add(new ShipmentDetailViewModel(getString(R.string.shipment_details_phone), address.phone, ShipmentDetailViewModel.ShipmentDetailViewModelType.TitleAndSubTextAndIcon1, R.drawable.ic_phone));

        if (!Utility.isNullOrEmpty(address.alternatePhone))
            data.add(new ShipmentDetailViewModel(getString(R.string.shipment_details_alternate_phone), address.alternatePhone, ShipmentDetailViewModel.ShipmentDetailViewModelType.TitleAndSubTextAndIcon1, R.drawable.ic_phone));

        if (!Utility.isNullOrEmpty(stop.instruction))
            data.add(new ShipmentDetailViewModel(getString(stop.type == StopType.Pickup ? R.string.shipment_details_pickup_comments : R.string.shipment_details_delivery_comments), stop.instruction));

        if (!Utility.isNullOrEmpty(s.reference))
            data.add(new ShipmentDetailViewModel(getString(R.string.shipment_details_customer_reference), s.reference));

        if (!Utility.isNullOrEmpty(stop.wayBillNumber))
            data.add(new ShipmentDetailViewModel(getString(R.string.shipment_details_waybill), stop.wayBillNumber));


        // For example, amountToCollect 0.0 omits the row, and 12.5 shows as "12.5" through
        // String.valueOf.
        if (stop.amountToCollect > 0.0d)
            data.add(new ShipmentDetailViewModel(getString(R.string.shipment_details_cash_on_delivery), String.valueOf(stop.amountToCollect)));

        data.add(new ShipmentDetailViewModel(getString(R.string.shipment_details_shipment_type), s.shipmentType));

        List<Service> serviceList = stop.getServices();
        if (serviceList.size() > 0)
            data.add(new ShipmentDetailViewModel(getString(R.string.shipment_details_additional_services), TextUtils.join("\n", serviceList), true));

        // Whether the row appears depends on the shipment having items, but the number shown is
        // the stop's total item count.
        if (s.hasItems())
            data.add(new ShipmentDetailViewModel(getString(R.string.shipment_details_item_count), String.valueOf(stop.getTotalItemCount()), ShipmentDetailViewModel.ShipmentDetailViewModelType.TitleAndSubTextAndIcon2, R.drawable.ic_items));

        // The weight is shown only when positive, formatted through the weight description
        // resource.
        if (s.weight > 0.0d)
            data.add(new ShipmentDetailViewModel(getString(R.string.shipment_details_weight), String.format(getString(R.string.shipment_details_weight_description), s.weight)));

        data.add(new ShipmentDetailViewModel(getString(R.string.shipment_details_account), s.account));

        Address a = stop.getOtherAddress();
        // The other address is labelled Destination on a pickup stop and Origin otherwise.
        // onItemTap matches these same labels to open the map.
        if (a != null)
            data.add(new ShipmentDetailViewModel(stop.isPickup() ? getString(R.string.destination_label) : getString(R.string.origin_label), String.format(getString(R.string.address_format), a.name, a.getFormattedAddress()), true));

        a = s.getUltimateConsignee();
        data.add(new ShipmentDetailViewModel(getString(R.string.shipment_details_ultimate_consignee), a != null ? String.format(getString(R.string.address_format), a.name, a.getFormattedAddress()) : getString(R.string.not_applicable), true));

        // The service window and ETA rows are shown only when the stop reports one. The ETD row is
        // shown only when the stop reports an ETD.
        if (stop.hasServiceWindow())
            data.add(new ShipmentDetailViewModel(getString(R.string.shipment_details_service_window), stop.serviceWindowDescription));

        if (stop.hasEta()) {
            Date eta = stop.getEta();
            data.add(new ShipmentDetailViewModel(getString(R.string.shipment_details_eta), Utility.displayDateTimeFormat(eta)));
        }

        if (stop.hasEtd()) {
            data.add(new ShipmentDetailViewModel(getString(R.string.shipment_details_etd), stop.getFormattedEtd()));
        }

        return data;
    }

    private void setupListView() {
        ListView listView = (ListView) findViewById(R.id.shipmentDetails);
        // The adapter is kept in a field so bindData can replace its rows without creating a new
        // one.
        adapter = new ShipmentDetailsAdapter(getData(stop));

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The tapped row's model is looked up by list position from the adapter.
                onItemTap(adapter.getItem(i));
            }
        });
    }

    /**
     * Tap behaviour is chosen by comparing the row title with the same resource strings getData
     * used. For example, tapping the Origin or Destination row opens the map at
     * stop.getOtherAddress(). Rows with other titles do nothing.
     */
    private void onItemTap(final ShipmentDetailViewModel item) {
        if (item.title.equals(getString(R.string.destination_label)) || item.title.equals(getString(R.string.origin_label))) {
            Analytic.setData("Activity", "ShowMap", StopDetailsActivity.class.getSimpleName(), null);
            AndroidUtils.showOnMap(this, this.stop.getOtherAddress());
        } else if (item.title.equals(getString(R.string.shipment_details_ultimate_consignee))) {
            Analytic.setData("Activity", "ShowMap", StopDetailsActivity.class.getSimpleName(), null);
            AndroidUtils.showOnMap(this, this.stop.getShipment().getUltimateConsignee());
        } else if (item.title.equals(getString(R.string.shipment_details_phone)) || item.title.equals(getString(R.string.shipment_details_alternate_phone))) {
            // The activity is captured as a Context because inside the callback "this" refers to
            // the callback object.
            final Context activity = this;
            // The dial runs only inside the granted callback, so no call starts without the phone
            // permission.
            PermissionChecker.getInstance().handlePermissionCheck(this, Permission.CallPhone, new PermissionChecker.PermissionRequestCallback() {
                @Override
                public void executeOnPermissionGranted() {
                    Analytic.setData("Activity", "Call", StopDetailsActivity.class.getSimpleName(), null);
                    AndroidUtils.callPhone(activity, item.value);
                }
            });

        } else if (item.title.equals(getString(R.string.shipment_details_item_count))) {
            goToItemListScreen();
        } else if (item.title.equals(getString(R.string.shipment_details_additional_services))) {
            goToServicesScreen();
        }
    }

    private void setupStopHeader() {
        StopSummaryView stopSummaryView = (StopSummaryView) findViewById(R.id.stopSummary);
        // The header model is re-mapped from the current stop each time, so every call reflects
        // the latest stop state.
        stopSummaryView.setModel(StopViewModel.mapFrom(stop));
        final Context activity = this;
        stopSummaryView.setOnItemTapListener(new StopSummaryView.IStopItemTapListener() {
            @Override
            public void onItemTapped(long stopPKey, StopSummaryView.IStopItemTapListener.StopItemType itemType) {
                // Header taps are handed to StopSummaryHandler with the tapped stop's key and item
                // type.
                new StopSummaryHandler().handle(activity, stopPKey, itemType);
            }
        });
    }

    /**
     * Rebuilds the header, replaces the adapter's rows with a fresh getData result, and reassigns
     * the adapter to the list view.
     */
    private void bindData() {
        setupStopHeader();
        adapter.setData(getData(stop));
        ListView listView = (ListView) findViewById(R.id.shipmentDetails);
        listView.setAdapter(adapter);
    }

    private void onArrive() {
        stopHandler.arrive(false);
    }

    private void onUnArrive() {
        stopHandler.unArrive();
    }

    private void refreshShipmentDetails() {
        setupStopHeader();
    }

    /**
     * After refreshing, the driver is sent straight to services if the stop has any, else to items
     * if it has any, else stays here. The trailing refreshShipmentDetails rebuilds the header once
     * more after those steps.
     */
    private void onSuccessfulArrive() {
        bindData();
        invalidateOptionsMenu();
        showShortToast(getString(R.string.arrived_at_stop));
        if (stop.hasServices())
            goToServicesScreen();
        else if (stop.hasItems())
            goToItemListScreen();
        Analytic.setData("Activity", "Arrive", StopDetailsActivity.class.getSimpleName(), null);
        refreshShipmentDetails();
    }

    private void onSuccessfulUnArrive() {
        // Unlike arrival, no follow-up screen is opened after an un-arrive.
        showShortToast(getString(R.string.unarrived_at_stop));
        bindData();
        invalidateOptionsMenu();
        Analytic.setData("Activity", "UnArrive", StopDetailsActivity.class.getSimpleName(), null);
        refreshShipmentDetails();
    }

    private void goToItemListScreen() {
        Analytic.setData("Activity", "ShowItemsScreen", StopDetailsActivity.class.getSimpleName(), null);
        startActivity(new Intent(getApplicationContext(), ShipmentItemsActivity.class).putExtra("stopPKey", this.stop.pKey));
    }

    private void goToServicesScreen() {
        Analytic.setData("Activity", "ShowServiceScreen", StopDetailsActivity.class.getSimpleName(), null);
        startActivity(new Intent(getApplicationContext(), ServicesActivity.class).putExtra("stopPKey", this.stop.pKey));
    }

    private void goToAccessorialsScreen() {
        startActivity(new Intent(getApplicationContext(), AccessorialsActivity.class).putExtra("stopPKey", this.stop.pKey));
    }

    private void goToShipmentExceptionScreen() {
        Analytic.setData("Activity", "ShowExceptions", StopDetailsActivity.class.getSimpleName(), null);
        startActivity(new Intent(getApplicationContext(), StopExceptionsActivity.class).putExtra("stopPKey", this.stop.pKey));
    }

    /**
     * Public and reached both from the complete and summary menu entries and from a Serial_Number
     * result of RESULT_OK.
     */
    public void onComplete() {
        Analytic.setData("Activity", "CompleteStop", StopDetailsActivity.class.getSimpleName(), null);
        stopHandler.onComplete();
    }

    private void gotoStopsActivity() {
        // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing StopsActivity in the task
        // and brings it forward. Finishing here then removes this screen as well.
        startActivity(new Intent(getBaseContext(), StopsActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("routePKey", stop.getRoutePKey()));
        finish();
    }

    private void subscribeBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("stop-event");
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
    }

    /**
     * Removes the local "stop-event" receiver registered in subscribeBroadcastReceiver. It must
     * pair with each registration done in onResume.
     */
    private void unSubscribeToTheDownloadManager() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }
}
