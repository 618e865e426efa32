/*
 * Shows the items of one stop, looked up from the launching intent, as a grouped list whose groups
 * are kept expanded. It lets the user scan barcodes through a text field fed by a hardware scanner
 * or the soft keyboard, or through separate scan, add-item and pallet screens. A scan goes through
 * ScanProcessor and ScanResultHandler, and the handler calls back into this activity's
 * ScanResultListener methods. A failure sets pauseScan, so scanner input is thrown away until
 * focusOnManualScanField clears the flag. Most paths (scans, resume, completion, a "stop-event"
 * local broadcast) end in bindData, which rebuilds view models on a background task and then
 * refreshes the counts, the adapter and the scanned-count row.
 */
package com.belritra.mobile1.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.ShipmentItemsAdapter;
import com.belritra.mobile1.adapters.model.ItemGroupViewModel;
import com.belritra.mobile1.controls.AddItemAlertDialogBuilder;
import com.belritra.mobile1.controls.AddNoteAlertDialogBuilder;
import com.belritra.mobile1.framework.Analytic;
import com.belritra.mobile1.framework.Constants;
import com.belritra.mobile1.framework.RouteStore;
import com.belritra.mobile1.framework.ScanProcessor;
import com.belritra.mobile1.framework.ScanResultListener;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.handlers.ScanResultHandler;
import com.belritra.mobile1.handlers.StopHandler;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.ScanResults;

import java.util.List;

public class ShipmentItemsActivity extends BaseActivity implements ScanResultListener {
    ExpandableListView listView;
    private ShipmentItemsAdapter adapter;
    ScanResultHandler scanResultHandler;

    /**
     * Cached from stop.getTotalItemCount by setItemCount after each load, and passed on to
     * RapidScanActivity.
     */
    private int totalItemsCount;
    /**
     * Cached copy of the stop's completely scanned count, refreshed by setItemCount and
     * refreshScanItemCount and shown in the count row.
     */
    private int scannedItemCount;
    /**
     * Marker character; input containing it or a carriage return is treated as scanner input
     * rather than typing.
     */
    static final String START_OF_TEXT = "\2";
    /**
     * Also used as a replaceAll pattern, where "\r" matches a carriage return.
     */
    static final String CARRIAGE_RETURN = "\r";
    private IStop stop;
    /**
     * Set by updateUIForScanSuccess and consumed once in onPostExecute, so the scan field is
     * refocused only after the reload that hid it has finished.
     */
    private boolean isScanPerformed = false;
    /**
     * While true, scanner input is cleared instead of scanned; onResume and focusOnManualScanField
     * reset it.
     */
    private boolean pauseScan = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shipment_items);
        // Must run first: setupManualScan, setItemCount and the menu all read stop.
        setStop();
        setupListView();
        setupManualScan();
        setItemCount();
        scanResultHandler = new ScanResultHandler(this);

        Analytic.sendScreenView("ShipmentItemsActivity");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Makes onPrepareOptionsMenu re-check the stop's flags, which may have changed on another
        // screen.
        invalidateOptionsMenu();
        // Paired with the unregister in onPause, so "stop-event" broadcasts only trigger reloads
        // while this screen is in the foreground.
        subscribeBroadcastReceiver();
        bindData();

        pauseScan = false;
    }

    @Override
    protected void onPause() {
        unSubscribeBroadcastReceiver();

        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.item_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean shouldShowNotificationBadge() {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // With no stop, every menu item keeps its inflated visibility. For example, an arrived
        // stop that cannot add items shows scan but hides add item.
        if (stop != null) {
            menu.findItem(R.id.item_menu_scan).setVisible(stop.hasArrived());
            menu.findItem(R.id.item_menu_create_pallet).setVisible(stop.canCreatePalletAtStop());
            menu.findItem(R.id.item_menu_add_item).setVisible(stop.canAddItems() && stop.hasArrived());
            preparePhotoMenu(menu.findItem(R.id.item_menu_photos), stop);
            menu.findItem(R.id.item_menu_add_note).setVisible(stop.canComplete() && stop.canAddNotes());
            menu.findItem(R.id.item_menu_complete).setVisible(stop.canComplete() && !stop.isIncludedInCombinedStop());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }
        else if (id == R.id.item_menu_add_note) {
            showAddNoteScreen();
        }
        else if (id == R.id.item_menu_scan) {
            // Clears any partial manual entry before RapidScanActivity takes over scanning.
            EditText manualScanEditText = (EditText) findViewById(R.id.barcode_edit_text);
            manualScanEditText.setText("");
            onScan();
        }
        else if (id == R.id.item_menu_add_item) {
            onAddItem();
        }
        else if (id == R.id.item_menu_create_pallet) {
            onCreatePallet();
        }
        else if (id == R.id.item_menu_complete) {
            onComplete();
        }
        else if (id == R.id.item_menu_photos) {
            goToShipmentPhotoScreen(stop);
        }

        // Returns true even for ids not handled above.
        return true;
    }

    private void showAddNoteScreen() {
        // Expects getPKeys to hold at least one key; the note is attached to the first one.
        AddNoteAlertDialogBuilder addNote = new AddNoteAlertDialogBuilder(this, stop.getPKeys().get(0));
        addNote.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code Serial_Number re-runs completion on RESULT_OK. Every other request code is handled
        // only when the result is RESULT_OK.
        if (requestCode == Constants.RequestCode.Serial_Number) {
            if (resultCode == Activity.RESULT_OK) {
                onComplete();
            }
        }
        else if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Constants.RequestCode.Checklist) {
                new StopHandler(this, stop).onChecklistComplete();
            }
            else if (requestCode == Constants.IntentExtras.BarcodeScanRequest) {
                // Codes BarcodeScanRequest, Add_item_scan_request and Item_barcode_scan_request
                // read the "barcode" extra from data; data is not null-checked here.
                this.actuallyScanItems(data.getStringExtra("barcode"));
            }
            else if (requestCode == Constants.RequestCode.Add_item_scan_request) {
                String barcode = data.getStringExtra("barcode");
                captureNewItemData(barcode);
            }
            else if (requestCode == Constants.RequestCode.Item_barcode_scan_request) {
                Toast.makeText(this, "Serial Number scanned : " + data.getStringExtra("barcode"), Toast.LENGTH_SHORT).show();
                // A missing extra becomes -1 for either key.
                adapter.onSerialNumberUpdated(
                        data.getLongExtra("shipmentItemPKey", -1),
                        null,
                        data.getLongExtra("stopPKey", -1),
                        data.getStringExtra("barcode"));
            }
        }
    }

    @Override
    protected void onOnlineStatusRetrieved(Boolean isOnline) {
        super.onOnlineStatusRetrieved(isOnline);

        if (!isOnline) {
            showShortToast(getString(R.string.add_item_no_network_message));
            return;
        }

        gotoAddItemScannerActivity();
    }

    private void onAddItem() {
        this.queryOnlineStatus();
    }

    private void gotoAddItemScannerActivity() {
        // The result returns as Add_item_scan_request, and onActivityResult then passes its
        // barcode to captureNewItemData.
        startActivityForResult(
                new Intent(this, AddItemBarcodeScanActivity.class)
                        .putExtra("stopPKey", stop.getEntityId()),
                Constants.RequestCode.Add_item_scan_request
        );
    }

    private void captureNewItemData(String barcode) {
        AddItemAlertDialogBuilder scanItemDialog = new AddItemAlertDialogBuilder(this, stop.getEntityId(), barcode, mItemAddedListener);
        scanItemDialog.create().show();
    }

    /**
     * After the dialog adds an item, calls onResume directly so the menu is re-evaluated and the
     * list reloads with the new item.
     */
    private final AddItemAlertDialogBuilder.AddItemAlertDialogEventListener mItemAddedListener = new AddItemAlertDialogBuilder.AddItemAlertDialogEventListener() {
        @Override
        public void onItemAdd(String barcode) {
            onResume();
            Utility.showShortToast(getContext(), String.format(getString(R.string.add_item_successful_message), barcode));
        }
    };


    private void setItemCount() {
        totalItemsCount = stop.getTotalItemCount();
        setScannedItemCount();
    }

    private void setScannedItemCount() {
        // Reads the live count from the stop through getScannedItemCount.
        scannedItemCount = getScannedItemCount();
    }

    private void setStop() {
        stop = RouteStore.getInstance().getStopBy(getIntent());
    }

    private void setupListView() {
        listView = (ExpandableListView) findViewById(R.id.itemsList);
        adapter = new ShipmentItemsAdapter(this);
        listView.setAdapter(adapter);
        expandAllGroups();

        // Returning true consumes group clicks, so groups cannot collapse and the expand-all
        // layout stays.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                return true;
            }
        });
    }

    private void expandAllGroups() {
        // Called after every data update, because the number of groups can change between loads.
        int count = adapter.getGroupCount();

        for (int position = 0; position < count; position++) {
            listView.expandGroup(position);
        }
    }

    private void onScan() {
        Intent scanIntent = new Intent(this, RapidScanActivity.class).putExtra("SCANNED_ITEM_COUNT", scannedItemCount).putExtra("TOTAL_ITEM_COUNT", totalItemsCount);
        addStopInformationToIntent(scanIntent, stop);
        startActivity(scanIntent);
    }

    private void onCreatePallet() {
        Intent palletIntent = new Intent(this, CreatePalletActivity.class);
        palletIntent.putExtra("stopPKey", stop.getEntityId());
        startActivity(palletIntent);
    }

    private void onComplete() {
        // The list is reloaded after StopHandler runs so the screen reflects the stop's new state.
        Analytic.setData("Activity", "CompleteStop", "ShipmentItemsActivity", null);
        new StopHandler(this, stop).onComplete();
        bindData();
    }

    private void setupManualScan() {
        final EditText manualScanEditText = (EditText) findViewById(R.id.barcode_edit_text);

        // Decided once at creation: if the stop had not arrived, no listeners are attached.
        // hideProgressBar can still show the field later once the stop has arrived.
        if (!stop.hasArrived()) {
            manualScanEditText.setVisibility(View.GONE);
        } else {
            manualScanEditText.setVisibility(View.VISIBLE);
            manualScanEditText.setFocusable(true);

            manualScanEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // Keyboard path: afterTextChanged ignores typed text because it has no marker,
                    // so a typed barcode is scanned only on Done. Returning false leaves the
                    // editor's default Done handling in place.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String barcode = textView.getText().toString();

                        if (Utility.isNullOrEmpty(barcode)) {
                            return false;
                        }

                        actuallyScanItems(barcode);
                    }
                    return false;
                }
            });

            manualScanEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String inputText = editable.toString();
                    // A scanner sending STX + "ABC123" + CR gives barcode "ABC123". Because the
                    // raw text contains a marker, isUsingKeyboard is false and the scan proceeds.
                    // Typed "ABC" has no marker and waits for Done.
                    String barcode = inputText.replaceAll(CARRIAGE_RETURN, "").replace(START_OF_TEXT, "");

                    // Clearing the field with setText("") fires this watcher again with empty
                    // text, which this check skips, so clearing never triggers a scan.
                    if (!Utility.isNullOrEmpty(barcode) && !isUsingKeyboard(inputText)) {
                        if (!pauseScan) {
                            actuallyScanItems(barcode);
                        } else {
                            // While paused, scanner input is discarded rather than left in the
                            // field.
                            manualScanEditText.setText("");
                        }
                    }
                }
            });
        }
    }

    public boolean isUsingKeyboard(String text) {
        // Returns true only when neither a carriage return nor a start-of-text character appears
        // anywhere in the text.
        int indexOfCarriageReturn = text.indexOf(CARRIAGE_RETURN);
        int indexOfStartOfText = text.indexOf(START_OF_TEXT);

        return indexOfCarriageReturn == -1 && indexOfStartOfText == -1;
    }

    private void actuallyScanItems(String barcode) {
        final EditText manualScanEditText = (EditText) findViewById(R.id.barcode_edit_text);
        // Cleared first so the next scanner burst starts from an empty field.
        manualScanEditText.setText("");

        // ScanResultHandler reacts to the results by calling back the ScanResultListener methods
        // below (success, failure, restart).
        ScanResults scanResults = ScanProcessor.scanWithBarcode(barcode, this.getStop());
        scanResultHandler.handle(barcode, scanResults);

        // Item groups are recomputed for every stop returned by stop.getStops() before the list is
        // reloaded from them.
        RouteStore.getInstance().updateItemGroupsForStops(stop.getStops());
        bindData();
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only the "stop-event" action triggers a reload; the filter registers no other
            // action.
            if (action.equalsIgnoreCase("stop-event")) {
                bindData();
            }
        }
    };

    private void subscribeBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("stop-event");
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
    }

    private void unSubscribeBroadcastReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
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
        return this.totalItemsCount;
    }

    @Override
    public int getScannedItemCount() {
        // Read live from the stop, while getTotalItemCount returns the cached field.
        return this.stop.getCompletelyScannedItemCount();
    }

    @Override
    public void updateUIForScanSuccess(ScanResults newScanResults, int totalScannedCount) {
        // Refocusing is deferred to onPostExecute because showProgressBar hides the field during
        // loading. This load may run alongside the one started by actuallyScanItems.
        isScanPerformed = true;

        bindData();
    }

    @Override
    public void updateUIForScanFailure() {
        // Stays paused until restartScanningAfterError calls focusOnManualScanField.
        pauseScan = true;
    }

    @Override
    public void restartScanningAfterError() {
        focusOnManualScanField();
    }

    @Override
    public void restartScanningAfterSuccess() {
        focusOnManualScanField();
    }

    @Override
    public void stopScanning() {

    }

    public void focusOnManualScanField() {
        // The soft keyboard is shown only if focus was actually gained, but pauseScan is cleared
        // either way.
        EditText manualScanEditText = (EditText) findViewById(R.id.barcode_edit_text);
        manualScanEditText.setFocusable(true);
        boolean isFocussed = manualScanEditText.requestFocus();

        if (isFocussed) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(manualScanEditText, InputMethodManager.SHOW_IMPLICIT);
        }

        pauseScan = false;
    }

    private void bindData() {
        // Each call starts a new task; calls are not merged.
        new LoadData().execute();
    }

    class LoadData extends AsyncTask<Void, Void, List<ItemGroupViewModel>> {
        @Override
        protected void onPreExecute() {
            showProgressBar();
        }

        @Override
        protected List<ItemGroupViewModel> doInBackground(Void... params) {
            // Runs off the UI thread; only the mapping from the stop is done here.
            return ItemGroupViewModel.mapFrom(stop);
        }

        @Override
        protected void onPostExecute(List<ItemGroupViewModel> data) {
            hideProgressBar();
            // The stop recomputes its counts before setItemCount copies them, so the row shows
            // fresh numbers.
            stop.refreshItemCount();
            setItemCount();
            adapter.updateData(data);
            showScanCountWithAnimation();
            // Expanded after updateData so any new groups are opened too.
            expandAllGroups();

            if (isScanPerformed) {
                restartScanningAfterSuccess();
                isScanPerformed = false;
            }
        }
    }

    private void hideProgressBar() {
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        findViewById(R.id.itemsList).setVisibility(View.VISIBLE);

        // The scan field is only shown again for an arrived stop, mirroring setupManualScan.
        if (stop.hasArrived()) {
            findViewById(R.id.barcode_edit_text).setVisibility(View.VISIBLE);
        }
    }

    private void showProgressBar() {
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        findViewById(R.id.itemsList).setVisibility(View.GONE);

        EditText manualScanEditText = (EditText) findViewById(R.id.barcode_edit_text);
        manualScanEditText.setVisibility(View.GONE);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Also hides the soft keyboard, since the field it was attached to is now gone.
        imm.hideSoftInputFromWindow(manualScanEditText.getWindowToken(), 0);
    }

    public void refreshScanItemCount() {
        // Refreshes only the scanned count; the total keeps its last cached value.
        this.setScannedItemCount();
        showScanCountWithHighlighting();
    }

    private View showScanCountRow() {
        TextView scannedCountRow = (TextView) findViewById(R.id.scannedCountRow);

        // Returns null for a stop that has not arrived, and both callers skip their effect in that
        // case.
        if (!stop.hasArrived()) {
            scannedCountRow.setVisibility(View.GONE);
            return null;
        }

        scannedCountRow.setVisibility(View.VISIBLE);
        // Formats scanned against total, for example 3 and 10 with the string resource.
        scannedCountRow.setText(String.format(getString(R.string.scanned_item_vs_total_item_scanned), scannedItemCount, totalItemsCount));
        return scannedCountRow;
    }

    private void showScanCountWithAnimation() {
        View scannedCountRow = showScanCountRow();

        if (scannedCountRow != null) {
            Animation animDownUp = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
            scannedCountRow.startAnimation(animDownUp);
        }
    }

    private void showScanCountWithHighlighting() {
        final View finalScannedCountRow = showScanCountRow();

        if (finalScannedCountRow != null) {
            // CountDownTimer ticks at start and about 250 ms later, each tick setting the
            // highlight. onFinish at 400 ms restores the normal background.
            new CountDownTimer(400, 250) {
                @Override
                public void onTick(long millisUntilFinished) {
                    finalScannedCountRow.setBackgroundResource(R.drawable.card_background_highlight);
                }

                @Override
                public void onFinish() {
                    finalScannedCountRow.setBackgroundResource(R.drawable.card_background);
                    // Padding is set again because setBackgroundResource can replace it with the
                    // drawable's own padding.
                    finalScannedCountRow.setPadding(5, 10, 5, 10);
                }
            }.start();
        }
    }

    public void reloadData() {
        // Public entry point for a full reload through the same background task.
        bindData();
    }
}
