/*
 * Builds one item card view from an ItemCardConfiguration and handles the card's taps and
 * popup-menu actions. getView inflates the layout, stores the configuration and its item in
 * fields, and fills each row. onClick dispatches on the tapped view's tag. The actions button
 * opens a PopupMenu whose entries depend on scan state, stop completion, pallet settings, manuals
 * and serial capture, and onMenuItemClick routes each entry to a handler. Most handlers load the
 * Stop and ShipmentItem by key, change data through ScanProcessor, Stop or the transaction
 * classes, call RouteStore.updateItemGroupsForStop, and then notify IItemCardListener. getView
 * must run before any handler, because every handler reads the item and cardConfiguration fields
 * it sets.
 */
package com.belritra.mobile1.adapters.viewhelper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.activities.ETrackApp;
import com.belritra.mobile1.activities.ItemBarcodeScanActivity;
import com.belritra.mobile1.activities.ItemConditionsActivity;
import com.belritra.mobile1.adapters.model.ItemViewModel;
import com.belritra.mobile1.controls.EtrackAlertDialogBuilder;
import com.belritra.mobile1.controls.UpdateItemAlertDialogBuilder;
import com.belritra.mobile1.framework.Constants;
import com.belritra.mobile1.framework.PDFTools;
import com.belritra.mobile1.framework.RouteStore;
import com.belritra.mobile1.framework.ScanProcessor;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.ShipmentItemStatus;
import com.belritra.mobile1.model.TransactionStatus;
import com.belritra.mobile1.model.data.InstructionsManual;
import com.belritra.mobile1.model.data.ShipmentItem;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.transactions.ItemDimensionTransaction;
import com.belritra.mobile1.model.data.transactions.ItemTrackingNumberTransaction;
import com.belritra.mobile1.model.data.transactions.ShipmentItemConditionTransaction;
import com.belritra.mobile1.model.data.transactions.StopItemTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance acts as click listener and menu listener for the card it builds. Its fields are
 * overwritten on each getView call, so if one instance builds several rows, its handlers act on
 * the item bound last.
 */
public class ItemCardView implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

    /**
     * Set in getView by casting cardConfiguration.item. Its pKey and stopPKey are the keys that
     * every handler uses to reload ShipmentItem, Stop and transaction records.
     */
    private ItemViewModel item;
    private ItemCardConfiguration cardConfiguration;
    /**
     * Anchor view for the popup menu that showAdditionalActionsForView opens.
     */
    private View actionsButton;
    private IItemCardListener listener;

    public ItemCardView(IItemCardListener listener) {
        this.listener = listener;
    }

    /**
     * Inflates a new card on every call and ignores the row argument, so no view is recycled. It
     * passes attachToRoot as false so that the caller can add the returned view to parent itself.
     */
    public View getView(View row, ViewGroup parent, ItemCardConfiguration cardConfiguration) {
        this.cardConfiguration = cardConfiguration;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.card_item, parent, false);
        actionsButton = itemView.findViewById(R.id.actionsButton);

        // Requires cardConfiguration.item to be an ItemViewModel, or the cast throws
        // ClassCastException. The same cast is repeated in every listener callback below.
        item = (ItemViewModel) this.cardConfiguration.item;
        setMasterBarcodeView(item, itemView);
        ((TextView) itemView.findViewById(R.id.item_trackingNumber)).setText(item.trackingNumber);
        ((TextView) itemView.findViewById(R.id.item_partNumber)).setText(item.stockKeepingUnit);
        ((TextView) itemView.findViewById(R.id.item_description)).setText(item.description);
        setSerialNumberField(itemView, item);
        setItemConditionIndicator(item, (LinearLayout) itemView.findViewById(R.id.item_condition_container));
        setItemStatusIndicator(item, (LinearLayout) itemView.findViewById(R.id.item_status_container));
        // Tapping this button reaches onClick, which opens the popup menu only if the view's tag
        // is "showAdditionalItemActions".
        itemView.findViewById(R.id.actionsButton).setOnClickListener(this);
        setOptionalValues(itemView, item);

        return itemView;
    }

    /**
     * The serial-number row shows when capture is enabled or a stored serial is displayed.
     * Example: captureSerialNumber false, shouldEnableSerialNumber true and serialNumber "" leave
     * both the text and the row gone.
     */
    private void setSerialNumberField(View itemView, ItemViewModel item) {
        View rowSerialNumber = itemView.findViewById(R.id.row_serial_number);

        itemView.findViewById(R.id.captureSerialNumber).setOnClickListener(
                v -> onCaptureSerialNumber());

        itemView.findViewById(R.id.captureSerialNumber).setVisibility(
                item.captureSerialNumber ? View.VISIBLE : View.GONE);

        boolean showSerialNumberRow = false;

        TextView serialNumberTextView = itemView.findViewById(R.id.serial_number);
        // Starts hidden and is shown only when serial display is enabled and the stored serial is
        // non-null and non-empty.
        serialNumberTextView.setVisibility(View.GONE);

        if (item.shouldEnableSerialNumber && item.serialNumber != null && !item.serialNumber.isEmpty()) {
            serialNumberTextView.setVisibility(View.VISIBLE);
            serialNumberTextView.setText(item.serialNumber);
            showSerialNumberRow = true;
        }

        rowSerialNumber.setVisibility(item.captureSerialNumber || showSerialNumberRow ? View.VISIBLE : View.GONE);
    }

    /**
     * When images are missing, the icon's taps go to onClick, which acts only if the icon's tag
     * matches one of its four strings.
     */
    private void showMissingImageForCondition(View itemView, ItemViewModel item) {
        if (!item.hasMissingImages) {
            itemView.findViewById(R.id.item_photoMissing).setVisibility(View.GONE);
        } else {
            itemView.findViewById(R.id.item_photoMissing).setOnClickListener(this);
            itemView.findViewById(R.id.item_photoMissing).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The card has two states driven by cardConfiguration.showOptionalValues: expanded shows the
     * quantity, assembly and dimension rows plus the collapse button, and collapsed shows only the
     * expand button.
     */
    private void setOptionalValues(View itemView, ItemViewModel item) {
        setItemDimensionView(item, itemView);
        setModelNumberView(item, itemView);
        showMissingImageForCondition(itemView, item);
        itemView.findViewById(R.id.expandButton).setOnClickListener(this);
        itemView.findViewById(R.id.collapseButton).setOnClickListener(this);

        ((TextView) itemView.findViewById(R.id.item_quantity)).setText(String.format(Utility.getResourceString(R.string.shipment_items_scan_of_total), item.scannedQuantity, item.quantity));
        ((TextView) itemView.findViewById(R.id.item_conditions)).setText(String.format("%d", item.conditionCount));

        // The conditions row also shows on a collapsed card when conditions exist. Example:
        // showOptionalValues false and conditionCount 2 keep the row visible with text "2".
        itemView.findViewById(R.id.row_item_conditions).setVisibility(cardConfiguration.showOptionalValues || item.conditionCount > 0 ? View.VISIBLE : View.GONE);
        itemView.findViewById(R.id.row_item_quantity).setVisibility(cardConfiguration.showOptionalValues ? View.VISIBLE : View.GONE);
        itemView.findViewById(R.id.row_item_requiresAssembly).setVisibility(cardConfiguration.showOptionalValues && item.requiresAssembly ? View.VISIBLE : View.GONE);
        itemView.findViewById(R.id.collapseButton).setVisibility(cardConfiguration.showOptionalValues ? View.VISIBLE : View.GONE);
        itemView.findViewById(R.id.expandButton).setVisibility(cardConfiguration.showOptionalValues ? View.GONE : View.VISIBLE);
    }

    private void setModelNumberView(ItemViewModel item, View itemView) {
        itemView.findViewById(R.id.row_item_model_number).setVisibility(item.showModelNumber ? View.VISIBLE : View.GONE);
        if (item.showModelNumber) {
            ((TextView) itemView.findViewById(R.id.item_model_number)).setText(item.modelNumber);
        }
    }

    private void setMasterBarcodeView(ItemViewModel item, View itemView) {
        itemView.findViewById(R.id.item_row_masterBarcode).setVisibility(item.showMasterBarcode ? View.VISIBLE : View.GONE);
        if (item.showMasterBarcode) {
            ((TextView) itemView.findViewById(R.id.item_masterBarcode)).setText(item.masterBarcode);
        }
    }

    /**
     * Ignores its item parameter; hasItemConditions reloads the item and stop from storage and
     * checks for at least one condition.
     */
    private void setItemConditionIndicator(ItemViewModel item, LinearLayout itemConditionContainer) {
        if (hasItemConditions()) {
            itemConditionContainer.setVisibility(View.VISIBLE);
            itemConditionContainer.setBackground(ContextCompat.getDrawable(ETrackApp.getApp(),
                    R.drawable.orange_status_background));
            ((TextView) itemConditionContainer.findViewById(R.id.item_condition_status)).setText(R.string.pallet_card_conditions);
        } else {
            itemConditionContainer.setVisibility(View.GONE);
        }
    }

    /**
     * A missing-item condition takes priority over scan state, so an item that is both missing and
     * scanned shows the salmon "Missing" badge. Any other scan status hides the badge.
     */
    private void setItemStatusIndicator(ItemViewModel item, LinearLayout itemStatusContainer) {
        if (item.hasMissingItemCondition) {
            itemStatusContainer.setVisibility(View.VISIBLE);
            itemStatusContainer.setBackground(ContextCompat.getDrawable(ETrackApp.getApp(),
                    R.drawable.salmon_status_background));
            ((TextView) itemStatusContainer.findViewById(R.id.item_status)).setText(R.string.Missing);
        } else if (item.scanStatus == ShipmentItemStatus.Scanned) {
            itemStatusContainer.setVisibility(View.VISIBLE);
            itemStatusContainer.setBackground(ContextCompat.getDrawable(ETrackApp.getApp(),
                    R.drawable.green_status_background));
            ((TextView) itemStatusContainer.findViewById(R.id.item_status)).setText(R.string.Scanned);
        } else {
            itemStatusContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Dimensions and weight show only when the item allows them and the card is expanded.
     * item.dimensions is read only in that case, and the %d conversions require integral length,
     * width and height values.
     */
    private void setItemDimensionView(ItemViewModel item, View itemView) {
        int visibility = item.showDimensions && cardConfiguration.showOptionalValues ? View.VISIBLE : View.GONE;
        itemView.findViewById(R.id.row_item_lwh).setVisibility(visibility);
        itemView.findViewById(R.id.row_item_weight).setVisibility(visibility);
        if (visibility != View.GONE) {
            ((TextView) itemView.findViewById(R.id.item_lwh)).setText(String.format("%d * %d * %d", item.dimensions.length, item.dimensions.width, item.dimensions.height));
            ((TextView) itemView.findViewById(R.id.item_weight)).setText(String.valueOf(item.dimensions.weight));
        }
    }

    /**
     * Routes by the tapped view's tag, compared case-insensitively. Every view that registers this
     * listener needs a non-null tag, because getTag().toString() is called before any comparison.
     */
    @Override
    public void onClick(View view) {
        if (view.getTag().toString().equalsIgnoreCase("showAdditionalItemActions")) {
            showAdditionalActionsForView();
        } else if (view.getTag().toString().equalsIgnoreCase("expandItemCard")) {
            // Only reports the new expanded state with the item key; redrawing the card at that
            // size is left to the listener.
            listener.onCardStateUpdated(item.pKey, true);
        } else if (view.getTag().toString().equalsIgnoreCase("collapseItemCard")) {
            listener.onCardStateUpdated(item.pKey, false);
        }else if (view.getTag().toString().equalsIgnoreCase("showConditions")) {
            onItemConditions();
        }
    }

    /**
     * Builds the menu fresh each time from current stored data, so entries reflect scans or
     * missing marks made since the card was drawn.
     */
    private void showAdditionalActionsForView() {
        PopupMenu popup = new PopupMenu(listener.getContext(), actionsButton);
        popup.setOnMenuItemClickListener(this);

        Menu menu = popup.getMenu();
        Stop stop = Stop.getByPKey(item.stopPKey);
        ShipmentItem shipmentItem = ShipmentItem.getByPKey(item.pKey);

        // Scan and unscan entries appear only for items that allow tap-to-scan. Scan is offered
        // while the item is not scanned, and unscan whenever its status is anything other than
        // NotScanned.
        if (this.item.canTapToScan) {
            if (!this.item.isScanned()) {
                menu.add(Menu.NONE, R.id.item_card_menu_scan, 0, R.string.item_card_menu_scan);
            }
            if (this.item.scanStatus != ShipmentItemStatus.NotScanned) {
                menu.add(Menu.NONE, R.id.item_card_menu_un_scan, 0, R.string.item_card_menu_un_scan);
            }
        }

        // Missing-item actions are offered only on an incomplete stop for an item that is not
        // scanned. The stop's existing missing condition for this item decides whether the entry
        // marks or unmarks.
        if (!stop.isComplete() && (!this.item.isScanned() || this.item.scanStatus == ShipmentItemStatus.NotScanned)) {
            if (!stop.hasItemMissingConditionFor(shipmentItem)) {
                menu.add(Menu.NONE, R.id.item_card_menu_mark_missing, 0, R.string.item_card_menu_mark_missing);
            } else {
                menu.add(Menu.NONE, R.id.item_card_menu_unmark_missing, 0, R.string.item_card_menu_unmark_missing);
            }
        }

        // The conditions entry is added unconditionally, the same as the card's "showConditions"
        // tap target.
        menu.add(Menu.NONE, R.id.item_card_menu_conditions, 0, R.string.item_card_menu_conditions);
        if (this.item.canEditDimensions) {
            menu.add(Menu.NONE, R.id.item_card_menu_edit_dimensions, 0, R.string.item_card_menu_edit_dimensions);
        }
        if (cardConfiguration.canRemoveFromPallet) {
            menu.add(Menu.NONE, R.id.item_card_menu_remove_from_pallet, 0, R.string.item_card_menu_remove_from_pallet);
        }
        // Adding to a pallet needs permission from both the card configuration and the item
        // itself.
        if (cardConfiguration.canAddToPallet() && this.item.canAddToPallet) {
            menu.add(Menu.NONE, R.id.item_card_menu_add_to_pallet, 0, R.string.item_card_menu_add_to_pallet);
        }
        if (this.item.instructionsManuals.size() > 0) {
            menu.add(Menu.NONE, R.id.item_card_menu_assembly_instruction, 0, R.string.assembly_instruction_menu);
        }
        if (this.item.captureSerialNumber) {
            menu.add(Menu.NONE, R.id.item_card_menu_capture_serial_number, 0, R.string.item_card_menu_capture_serial_number);
        }

        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Returns false for every entry, including ids that match no case, which do nothing.
        switch (menuItem.getItemId()) {
            case R.id.item_card_menu_scan:
                onScan();
                break;
            case R.id.item_card_menu_un_scan:
                onUnScan();
                break;
            case R.id.item_card_menu_mark_missing:
                onMarkMissing();
                break;
            case R.id.item_card_menu_unmark_missing:
                onUnMarkMissing();
                break;
            case R.id.item_card_menu_conditions:
                onItemConditions();
                break;
            case R.id.item_card_menu_edit_dimensions:
                onEditDimensions();
                break;
            case R.id.item_card_menu_remove_from_pallet:
                onRemoveFromPallet();
                break;
            case R.id.item_card_menu_add_to_pallet:
                onAddToPallet();
                break;
            case R.id.item_card_menu_assembly_instruction:
                onAssemblyInstruction();
                break;
            case R.id.item_card_menu_capture_serial_number:
                onCaptureSerialNumber();
                break;
        }
        return false;
    }

    /**
     * Prefills the input with the serial stored on the stop-item transaction. OK passes the typed
     * text to setSerialNumber, Cancel closes the dialog, and Scan launches the barcode scanner
     * instead.
     */
    private void onCaptureSerialNumber() {

        LayoutInflater li = LayoutInflater.from(ETrackApp.getCurrentActivity());
        View promptsView = li.inflate(R.layout.input_serial_number, null);

        AlertDialog.Builder alertDialogBuilder = new EtrackAlertDialogBuilder(ETrackApp.getCurrentActivity());
        alertDialogBuilder.setView(promptsView);
        final EditText userInput = promptsView.findViewById(R.id.serial_number_edittextview);

        StopItemTransaction itemTransaction = StopItemTransaction.getFor(item.pKey, this.item.stopPKey);
        userInput.setText(itemTransaction.serialNumber);

        alertDialogBuilder
                .setCancelable(true)
                .setTitle(R.string.enter_serial_number)
                .setPositiveButton(R.string.ok_button_text, (dialog, which) -> {
                    String serialNumber = userInput.getText().toString();
                    setSerialNumber(serialNumber);
                })
                .setNegativeButton(R.string.cancel_caps,
                        (dialog, which) -> dialog.cancel())
                .setNeutralButton(R.string.scan_caps, (dialog, id) -> openItemBarcodeScanActivity());

        AlertDialog alertDialog = alertDialogBuilder.create();
        // Keeps the soft keyboard visible as soon as the dialog opens so the serial number can be
        // typed at once.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        alertDialog.show();

    }

    /**
     * The scan result is delivered to the listener's activity in onActivityResult under
     * Item_barcode_scan_request, not to this card.
     */
    private void openItemBarcodeScanActivity() {
        // Item_barcode_scan_request is the request code for the serial number scan result
        listener.getContext().
                startActivityForResult(
                        new Intent(listener.getContext(), ItemBarcodeScanActivity.class).
                                putExtra("shipmentItemPKey", item.pKey).putExtra("stopPKey", item.stopPKey), Constants.RequestCode.Item_barcode_scan_request);
    }

    /**
     * Saves nothing itself. It hands the item key, view model, stop key and new serial to the
     * listener, and the owner can call it with a scanned value.
     */
    public void setSerialNumber(String serialNumber) {
        listener.onSerialNumberUpdated(item.pKey, (ItemViewModel) cardConfiguration.item, item.stopPKey, serialNumber);
    }


    /**
     * Opens a single manual directly. With several manuals, it shows a picker built from their
     * names in list order, so the chosen index maps straight back to the same manual. An empty
     * list gives a picker with no entries.
     */
    public void onAssemblyInstruction() {

        final List<InstructionsManual> instructionsManuals = cardConfiguration.instructionsManuals;

        if (instructionsManuals.size() == 1) {
            onInstructionManual(instructionsManuals.get(0).path, instructionsManuals.get(0).type);
        } else {
            ArrayList<String> names = new ArrayList<>();

            for (InstructionsManual instructionsManual : instructionsManuals) {
                names.add(instructionsManual.name);
            }

            String[] instructionsManualsStrings = names.toArray(new String[names.size()]);

            new EtrackAlertDialogBuilder(listener.getContext())
                    .setTitle(R.string.select_manual)
                    .setItems(instructionsManualsStrings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onInstructionManual(instructionsManuals.get(which).path, instructionsManuals.get(which).type);
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    private void onAddToPallet() {

        // Lists the open pallet ids as dialog entries; the tapped index selects the id passed to
        // addToPallet.
        String[] openPallets = this.cardConfiguration.openPalletIds.toArray(new String[this.cardConfiguration.openPalletIds.size()]);

        new EtrackAlertDialogBuilder(listener.getContext())
                .setTitle(R.string.select_pallet)
                .setItems(openPallets, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addToPallet(openPallets[which]);
                    }
                }).show();
    }

    /**
     * Stores the pallet id on the stop-item transaction and then tells the listener which pallet
     * and stop changed.
     */
    private void addToPallet(String palletId) {
        ItemViewModel item = updatePallet(palletId);
        listener.onItemAddedInPallet(palletId, item.stopPKey);
    }

    /**
     * Passing null to updatePallet writes a null pallet id, which detaches the item from its
     * pallet.
     */
    private void onRemoveFromPallet() {
        updatePallet(null);
        listener.onItemRemovedFromPallet();
    }

    /**
     * Writes the pallet change through StopItemTransaction.updatePalletId, keyed by stop and item,
     * and returns the card's current view model.
     */
    private ItemViewModel updatePallet(String palletId) {
        ItemViewModel item = this.item;
        StopItemTransaction.updatePalletId(item.stopPKey, item.pKey, palletId);
        return item;
    }

    private void onInstructionManual(String path, String type) {
        PDFTools.showPDFUrl(listener.getContext(), path, type);
    }

    /**
     * True when the stored item has at least one condition for this stop. It is used only to
     * decide whether the orange conditions badge shows.
     */
    private boolean hasItemConditions() {
        ShipmentItem shipmentItem = ShipmentItem.getByPKey(item.pKey);
        Stop stop = Stop.getByPKey(item.stopPKey);
        return shipmentItem.getConditions(stop).size() > 0;
    }

    /**
     * Opens the conditions screen for this item at this stop, passing the same two keys the scan
     * activity receives.
     */
    private void onItemConditions() {
        listener.getContext().startActivity(
                new Intent(listener.getContext(), ItemConditionsActivity.class).putExtra("stopPKey", item.stopPKey).putExtra("shipmentItemPKey", item.pKey));
    }

    /**
     * Receives the keys back from the dimensions dialog and reloads both entities, so the listener
     * gets fresh stored data with the card's view model.
     */
    private final UpdateItemAlertDialogBuilder.UpdateItemAlertDialogEventListener updateItemAlertDialogEventListener = new UpdateItemAlertDialogBuilder.UpdateItemAlertDialogEventListener() {
        @Override
        public void onItemUpdate(long stopPkey, long itemPkey) {
            ShipmentItem shipmentItem = ShipmentItem.getByPKey(itemPkey);
            Stop stop = Stop.getByPKey(stopPkey);
            listener.onItemDimensionsUpdated(shipmentItem, (ItemViewModel) cardConfiguration.item, stop);
        }
    };

    /**
     * Persisting the new dimensions is left to UpdateItemAlertDialogBuilder, which calls
     * updateItemAlertDialogEventListener when an update happens.
     */
    private void onEditDimensions() {

        new UpdateItemAlertDialogBuilder(listener.getContext(), item.stopPKey, item.pKey, updateItemAlertDialogEventListener).
                create().show();
    }

    /**
     * The order is scan, then regroup the stop's items in RouteStore, then notify. The listener
     * therefore sees groups that already include the new scan.
     */
    private void onScan() {
        ShipmentItem shipmentItem = ShipmentItem.getByPKey(item.pKey);
        Stop stop = Stop.getByPKey(item.stopPKey);
        ScanProcessor.scanItem(stop, shipmentItem);
        RouteStore.getInstance().updateItemGroupsForStop(stop);
        listener.onItemScanStatusChanged(shipmentItem, (ItemViewModel) cardConfiguration.item, stop);
    }

    /**
     * Unscanning is refused when canUnScanItem finds blocking reasons. In that case it shows them
     * in a dialog, and nothing is changed or regrouped.
     */
    private void onUnScan() {
        ShipmentItem shipmentItem = ShipmentItem.getByPKey(item.pKey);
        Stop stop = Stop.getByPKey(item.stopPKey);
        if (canUnScanItem(item, item.stopPKey)) {
            ScanProcessor.unScanItem(stop, shipmentItem);
            RouteStore.getInstance().updateItemGroupsForStop(stop);
            listener.onItemScanStatusChanged(shipmentItem, (ItemViewModel) cardConfiguration.item, stop);
        }
    }

    /**
     * Asks for confirmation first. Yes marks this one item missing through the stop's list-based
     * API, then regroups and notifies. No does nothing.
     */
    private void onMarkMissing() {
        new EtrackAlertDialogBuilder(listener.getContext())
                .setMessage(listener.getContext().getString(R.string.item_mark_missing_message))
                .setPositiveButton(R.string.alert_dialog_yes_message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ArrayList<Long> selectedItemPkeys = new ArrayList<>();
                        selectedItemPkeys.add(item.pKey);
                        ShipmentItem shipmentItem = ShipmentItem.getByPKey(item.pKey);
                        Stop stop = Stop.getByPKey(item.stopPKey);
                        stop.markItemsAsMissing(selectedItemPkeys);
                        RouteStore.getInstance().updateItemGroupsForStop(stop);
                        listener.onItemMissingStatusChanged(shipmentItem, (ItemViewModel) cardConfiguration.item, stop);
                    }
                })
                .setNegativeButton(R.string.alert_dialog_no_message, null)
                .show();
    }

    /**
     * After confirmation, deletes the missing-item condition for this item at the stop's location,
     * then regroups and notifies like onMarkMissing.
     */
    private void onUnMarkMissing() {
        new EtrackAlertDialogBuilder(listener.getContext())
                .setMessage(listener.getContext().getString(R.string.item_unmark_missing_message))
                .setPositiveButton(R.string.alert_dialog_yes_message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Stop stop = Stop.getByPKey(item.stopPKey);
                        ShipmentItem shipmentItem = ShipmentItem.getByPKey(item.pKey);

                        ShipmentItemConditionTransaction.deleteMissingItemConditionFor(item.pKey, stop.locationId);
                        RouteStore.getInstance().updateItemGroupsForStop(stop);
                        listener.onItemMissingStatusChanged(shipmentItem, (ItemViewModel) cardConfiguration.item, stop);
                    }
                })
                .setNegativeButton(R.string.alert_dialog_no_message, null)
                .show();
    }

    /**
     * Shows every blocking reason in one dialog, separated by blank lines, and returns false. It
     * returns true only when the list is empty.
     */
    private boolean canUnScanItem(ItemViewModel item, long stopPKey) {
        List<String> reasons = getReasonsWhyCannotUnScan(item, stopPKey);
        if (reasons.size() != 0) {
            new EtrackAlertDialogBuilder(ETrackApp.getCurrentActivity())
                    .setTitle(R.string.cannot_unconfirm_item)
                    .setMessage(TextUtils.join("\n\n", reasons))
                    .setPositiveButton(R.string.ok_button_text, null)
                    .show();
            return false;
        }
        return true;
    }

    /**
     * Collects up to three reasons: modified dimensions at this stop, a pending tracking-number
     * assignment, and conditions recorded at this stop only. Example: two conditions and a pending
     * barcode give two reasons, with the plural text chosen for a count of 2.
     */
    private List<String> getReasonsWhyCannotUnScan(ItemViewModel item, long stopPKey) {
        List<String> reasons = new ArrayList<>();
        if (itemDimensionsAreModified(item, stopPKey)) {
            reasons.add(Utility.getResourceString(R.string.cannot_un_confirm_item_dimensions_are_modified));
        }
        if (barcodeIsAssigned(item)) {
            reasons.add(Utility.getResourceString(R.string.cannot_un_confirm_barcode_assigned));
        }
        int itemConditions = getItemConditions(item, stopPKey);
        if (itemConditions > 0) {
            reasons.add(Utility.getResourcePluralString(R.plurals.cannot_un_confirm_item_condition_added, itemConditions));
        }
        return reasons;
    }

    /**
     * A null transaction means no barcode was assigned. Only a Pending status blocks unscanning.
     */
    private boolean barcodeIsAssigned(ItemViewModel item) {
        ItemTrackingNumberTransaction itemTrackingNumberTransaction = ItemTrackingNumberTransaction.getFor(item.pKey);
        return itemTrackingNumberTransaction != null && itemTrackingNumberTransaction.transactionStatus == TransactionStatus.Pending;
    }

    /**
     * Any dimension transaction for this item and stop counts as a modification.
     */
    private boolean itemDimensionsAreModified(ItemViewModel item, long stopPKey) {
        return ItemDimensionTransaction.existsFor(item.pKey, stopPKey);
    }

    /**
     * Unlike hasItemConditions, counts only conditions recorded at this stop, so conditions from
     * other stops do not block unscanning.
     */
    private int getItemConditions(ItemViewModel item, long stopPKey) {
        ShipmentItem shipmentItem = ShipmentItem.getByPKey(item.pKey);
        Stop stop = Stop.getByPKey(stopPKey);
        return shipmentItem.getConditionsOnlyForThisStop(stop).size();
    }
}
