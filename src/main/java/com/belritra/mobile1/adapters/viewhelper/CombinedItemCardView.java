/*
 * Builds and drives the card for one combined shipment item at a stop. getView inflates a fresh
 * layout and fills its text from the ItemViewModel. It shows or hides rows and status badges from
 * ItemCardConfiguration, and routes the card's clicks back to this object. Tagged taps expand or
 * collapse the card through the listener, open conditions, or show a popup menu whose entries
 * depend on scan state, stop completion, missing-item state and configuration flags. Each menu
 * choice opens a dialog or activity, or writes through the model helpers and RouteStore, and then
 * reports the change to the IItemCardListener. Every handler reads the fields that getView sets,
 * so getView must run before any click or menu callback.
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
import com.belritra.mobile1.adapters.model.IShipmentItemViewModel;
import com.belritra.mobile1.adapters.model.ItemViewModel;
import com.belritra.mobile1.controls.EtrackAlertDialogBuilder;
import com.belritra.mobile1.controls.NumberInputAlertDialogBuilder;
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
import com.belritra.mobile1.model.data.StopItemGroup;
import com.belritra.mobile1.model.data.transactions.ItemDimensionTransaction;
import com.belritra.mobile1.model.data.transactions.ItemTrackingNumberTransaction;
import com.belritra.mobile1.model.data.transactions.ShipmentItemConditionTransaction;
import com.belritra.mobile1.model.data.transactions.StopItemTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click listener for the card's tagged views and as the popup menu's item listener,
 * so both paths share the item, configuration and anchor last set by getView.
 */
public class CombinedItemCardView implements View.OnClickListener,PopupMenu.OnMenuItemClickListener {
    /**
     * Same object as cardConfiguration.item, cast to ItemViewModel; getView throws
     * ClassCastException if the configured item is another IShipmentItemViewModel type.
     */
    private ItemViewModel item;
    private IItemCardListener listener;
    private IShipmentItemViewModel iShipmentItemViewModel;

    /**
     * Supplies the expand state, pallet permissions, open pallet ids and instruction manuals that
     * the menu and its handlers consult after getView.
     */
    private ItemCardConfiguration cardConfiguration;
    /**
     * Anchor for the popup built in showAdditionalActionsForView; it is null until getView has
     * run.
     */
    private View actionsButton;

    /**
     * Receives the count picked in the dialog from getItemCountToScan and scans that many items of
     * the combined group through onScan.
     */
    private final NumberInputAlertDialogBuilder.NumberInputDialogEventListener numberInputDialogEventListener = (count) -> {
        onScan(count);
    };

    /**
     * Only the listener is fixed at construction; everything else is filled in by getView.
     */
    public CombinedItemCardView(IItemCardListener listener) {
        this.listener = listener;
    }

    /**
     * convertView is not reused, so each call inflates a new layout and rebinds every field. The
     * item and configuration fields are overwritten each time.
     */
    public View getView(View convertView, ViewGroup parent, ItemCardConfiguration configuration) {
        cardConfiguration = configuration;
        item = (ItemViewModel) cardConfiguration.item;
        iShipmentItemViewModel = cardConfiguration.item;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false so that the caller, not this method, adds the returned view to the
        // parent.
        View view = inflater.inflate(R.layout.combined_card_item, parent, false);

        actionsButton = view.findViewById(R.id.actionsButton);

        setMasterBarcodeView(this.item, view);
        ((TextView) view.findViewById(R.id.item_partNumber)).setText(this.item.stockKeepingUnit);
        ((TextView) view.findViewById(R.id.item_description)).setText(this.item.description);
        ((TextView) view.findViewById(R.id.items_count)).setText(String.valueOf(item.itemCount));

        setSerialNumberField(view, this.item);
        setItemConditionIndicator(this.item, view.findViewById(R.id.item_condition_container));
        setItemStatusIndicator(this.item, view.findViewById(R.id.item_status_container));
        // onClick dispatches on the view's tag, so this button opens the menu only if its layout
        // tag equals "showAdditionalItemActions", compared ignoring case.
        view.findViewById(R.id.actionsButton).setOnClickListener(this);

        setOptionalValues(view, this.item);

        return view;
    }

    /**
     * The capture button appears only when captureSerialNumber is set. The stored serial appears
     * only when shouldEnableSerialNumber is set and serialNumber is non-null and non-empty. The
     * whole row is shown if either holds; for example, captureSerialNumber false with an empty
     * serial hides the row.
     */
    private  void setSerialNumberField(View view, ItemViewModel item){
        View serialNumberRowView = view.findViewById(R.id.row_serial_number);
        view.findViewById(R.id.captureSerialNumber).setOnClickListener(v-> onCaptureSerialNumber());
        view.findViewById(R.id.captureSerialNumber).setVisibility(item.captureSerialNumber ? View.VISIBLE : View.GONE);
        ((TextView) view.findViewById(R.id.serial_number)).setVisibility(View.GONE);

        // Tracks whether the serial value itself is shown, so the row's visibility below can
        // combine it with the capture flag.
        boolean showSerialNumberRowView = false;
        if(item.shouldEnableSerialNumber && item.serialNumber!=null && !item.serialNumber.isEmpty()){
            showSerialNumberRowView=true;
            ((TextView) view.findViewById(R.id.serial_number)).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.serial_number)).setText(item.serialNumber);
        }
            // The row stays visible for a capture button even when no serial text is shown.
            serialNumberRowView.setVisibility(item.captureSerialNumber || showSerialNumberRowView ? View.VISIBLE : View.GONE);
    }


    /**
     * The missing-photo indicator gets a click listener only when it is shown. Its taps go to
     * onClick, which acts only on recognised tags.
     */
    private void showMissingImageForCondition(View view, ItemViewModel item) {
        if (!item.hasMissingImages) {
            view.findViewById(R.id.item_photoMissing).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.item_photoMissing).setOnClickListener(this);
            view.findViewById(R.id.item_photoMissing).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the expanded or collapsed state from cardConfiguration.showOptionalValues. It also
     * wires the expand and collapse buttons, whose taps ask the listener to change that state.
     */
    private void setOptionalValues(View view, ItemViewModel item) {
        setItemDimensionView(item, view);
        setModelNumberView(item, view);
        showMissingImageForCondition(view, item);

        view.findViewById(R.id.expandButton).setOnClickListener(this);
        view.findViewById(R.id.collapseButton).setOnClickListener(this);

        ((TextView) view.findViewById(R.id.item_quantity)).setText(String.format(Utility.getResourceString(R.string.shipment_items_scan_of_total), this.item.scannedQuantity, this.item.quantity));
        ((TextView) view.findViewById(R.id.item_conditions)).setText(String.format("%d", this.item.conditionCount));

        // Conditions stay visible on a collapsed card whenever conditionCount is above zero, so a
        // card with two conditions still shows "2" when collapsed.
        view.findViewById(R.id.row_item_conditions).setVisibility(cardConfiguration.showOptionalValues || this.item.conditionCount > 0 ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.row_item_quantity).setVisibility(cardConfiguration.showOptionalValues ? View.VISIBLE : View.GONE);
        // The assembly row needs both the expanded state and requiresAssembly.
        view.findViewById(R.id.row_item_requiresAssembly).setVisibility(cardConfiguration.showOptionalValues && this.item.requiresAssembly ? View.VISIBLE : View.GONE);
        // Exactly one of the collapse and expand buttons is visible at any time, chosen by the
        // same flag.
        view.findViewById(R.id.collapseButton).setVisibility(cardConfiguration.showOptionalValues ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.expandButton).setVisibility(!cardConfiguration.showOptionalValues ? View.VISIBLE : View.GONE);
    }

    /**
     * The model number text is set only when its row is shown.
     */
    private void setModelNumberView(ItemViewModel item, View view) {
        view.findViewById(R.id.row_item_model_number).setVisibility(item.showModelNumber ? View.VISIBLE : View.GONE);
        if (item.showModelNumber) {
            ((TextView) view.findViewById(R.id.item_model_number)).setText(item.modelNumber);
        }
    }

    /**
     * The master barcode text is set only when its row is shown.
     */
    private void setMasterBarcodeView(ItemViewModel item, View view) {
        view.findViewById(R.id.item_row_masterBarcode).setVisibility(item.showMasterBarcode ? View.VISIBLE : View.GONE);
        if (item.showMasterBarcode) {
            ((TextView) view.findViewById(R.id.item_masterBarcode)).setText(item.masterBarcode);
        }
    }

    /**
     * The badge comes from hasItemConditions, which loads the stored ShipmentItem and Stop by key,
     * not from the view model's conditionCount.
     */
    private void setItemConditionIndicator(ItemViewModel item, LinearLayout itemConditionContainer) {
        if (hasItemConditions()) {
            itemConditionContainer.setVisibility(View.VISIBLE);
            itemConditionContainer.setBackground(ContextCompat.getDrawable(ETrackApp.getApp(), R.drawable.orange_status_background));
            ((TextView) itemConditionContainer.findViewById(R.id.item_condition_status)).setText(R.string.pallet_card_conditions);
        } else {
            itemConditionContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Missing takes priority over Scanned: an item flagged with a missing condition shows the
     * salmon "Missing" badge even if its scanStatus is Scanned. Any other status hides the badge.
     */
    private void setItemStatusIndicator(ItemViewModel item, LinearLayout itemStatusContainer) {
        if (item.hasMissingItemCondition) {
            itemStatusContainer.setVisibility(View.VISIBLE);
            itemStatusContainer.setBackground(ContextCompat.getDrawable(ETrackApp.getApp(), R.drawable.salmon_status_background));
            ((TextView) itemStatusContainer.findViewById(R.id.item_status)).setText(R.string.Missing);
        } else if (item.scanStatus == ShipmentItemStatus.Scanned) {
            itemStatusContainer.setVisibility(View.VISIBLE);
            itemStatusContainer.setBackground(ContextCompat.getDrawable(ETrackApp.getApp(), R.drawable.green_status_background));
            ((TextView) itemStatusContainer.findViewById(R.id.item_status)).setText(R.string.Scanned);
        } else {
            itemStatusContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Dimensions and weight share one visibility, which needs both showDimensions and the expanded
     * state. The dimensions object is read only when the rows are visible.
     */
    private void setItemDimensionView(ItemViewModel item, View view) {
        int visibility = item.showDimensions && cardConfiguration.showOptionalValues ? View.VISIBLE : View.GONE;
        view.findViewById(R.id.row_item_lwh).setVisibility(visibility);
        view.findViewById(R.id.row_item_weight).setVisibility(visibility);
        if (visibility != View.GONE) {
            ((TextView) view.findViewById(R.id.item_lwh)).setText(String.format("%d * %d * %d", this.item.dimensions.length, this.item.dimensions.width, this.item.dimensions.height));
            ((TextView) view.findViewById(R.id.item_weight)).setText(String.valueOf(this.item.dimensions.weight));
        }
    }

    /**
     * Dispatches on the clicked view's tag string, compared ignoring case; views with any other
     * tag do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view.getTag().toString().equalsIgnoreCase("showAdditionalItemActions")) {
            showAdditionalActionsForView();
        } else if (view.getTag().toString().equalsIgnoreCase("expandItemCard")) {
            listener.onCardStateUpdated(this.item.pKey, true);
        } else if (view.getTag().toString().equalsIgnoreCase("collapseItemCard")) {
            listener.onCardStateUpdated(this.item.pKey, false);
        } else if (view.getTag().toString().equalsIgnoreCase("showConditions")) {
            onItemConditions();
        }
    }

    /**
     * Rebuilds the menu on every tap from the current item state and the stored Stop and
     * ShipmentItem, so the entries reflect changes made since the card was drawn.
     */
    private void showAdditionalActionsForView() {
        PopupMenu menu = new PopupMenu(listener.getContext(), actionsButton);
        menu.setOnMenuItemClickListener(this);
        Menu popupMenu = menu.getMenu();

        Stop stop = Stop.getByPKey(item.stopPKey);
        ShipmentItem shipmentItem = ShipmentItem.getByPKey(item.pKey);

        //Item can be scanned by tapping
        if (this.item.canTapToScan == true) {
            // Scan and unscan are checked separately, so both entries can appear at once when
            // isScanned() is false but scanStatus is something other than NotScanned.
            if (item.isScanned() == false) {
                popupMenu.add(Menu.NONE, R.id.item_card_menu_scan, 0, R.string.combine_item_card_menu_scan);
            }
            if (this.item.scanStatus != ShipmentItemStatus.NotScanned) {
                popupMenu.add(Menu.NONE, R.id.item_card_menu_un_scan, 0, R.string.combine_item_card_menu_un_scan);
            }

        }

        //Stop is not completed
        if (stop.isComplete() == false && (!item.isScanned() || this.item.scanStatus == ShipmentItemStatus.NotScanned)) {
            // Offers either mark or unmark, never both, depending on whether the stop already
            // holds a missing condition for this item.
            if (stop.hasItemMissingConditionFor(shipmentItem) == false) {
                popupMenu.add(Menu.NONE, R.id.item_card_menu_mark_missing, 0, R.string.item_card_menu_mark_missing);
            } else {
                popupMenu.add(Menu.NONE, R.id.item_card_menu_unmark_missing, 0, R.string.item_card_menu_unmark_missing);
            }
        }

        // The conditions entry is always present, whatever the scan or stop state.
        popupMenu.add(Menu.NONE, R.id.item_card_menu_conditions, 0, R.string.item_card_menu_conditions);

        if (this.item.canEditDimensions) {
            popupMenu.add(Menu.NONE, R.id.item_card_menu_edit_dimensions, 0, R.string.item_card_menu_edit_dimensions);
        }

        if (cardConfiguration.canRemoveFromPallet == true) {
            popupMenu.add(Menu.NONE, R.id.item_card_menu_remove_from_pallet, 0, R.string.item_card_menu_remove_from_pallet);
        }

        // Adding to a pallet needs permission from both the configuration and the item.
        if (cardConfiguration.canAddToPallet() == true && this.item.canAddToPallet) {
            popupMenu.add(Menu.NONE, R.id.item_card_menu_add_to_pallet, 0, R.string.item_card_menu_add_to_pallet);
        }


        // The entry is gated on the view model's manual list, while onAssemblyInstruction reads
        // the list held by cardConfiguration.
        if (this.item.instructionsManuals.size() > 0) {
            popupMenu.add(Menu.NONE, R.id.item_card_menu_assembly_instruction, 0, R.string.assembly_instruction_menu);
        }
        
        if(this.item.captureSerialNumber){
            popupMenu.add(Menu.NONE, R.id.item_card_menu_capture_serial_number, 0, R.string.item_card_menu_capture_serial_number);
        }
        // Every entry uses order 0, so the menu lists them in the order they were added.
        menu.show();
    }

    /**
     * Maps the chosen menu id to its handler; ids not listed here do nothing. It returns false in
     * every case.
     */
    @Override
    public boolean onMenuItemClick(MenuItem itemSelected) {
        int itemId = itemSelected.getItemId();

        if (itemId == R.id.item_card_menu_scan) {
            getItemCountToScan();
        } else if (itemId == R.id.item_card_menu_un_scan) {
            onUnScan();
        } else if (itemId == R.id.item_card_menu_mark_missing) {
            onMarkMissing();
        } else if (itemId == R.id.item_card_menu_unmark_missing) {
            onUnMarkMissing();
        } else if (itemId == R.id.item_card_menu_conditions) {
            onItemConditions();
        } else if (itemId == R.id.item_card_menu_edit_dimensions) {
            onEditDimensions();
        } else if (itemId == R.id.item_card_menu_remove_from_pallet) {
            onRemoveFromPallet();
        } else if (itemId == R.id.item_card_menu_add_to_pallet) {
            onAddToPallet();
        } else if (itemId == R.id.item_card_menu_assembly_instruction) {
            onAssemblyInstruction();
        }else if(itemId == R.id.item_card_menu_capture_serial_number){
            onCaptureSerialNumber();
        }
        return false;
    }

    /**
     * The dialog's upper bound is the group's itemCount; the chosen count comes back through
     * numberInputDialogEventListener.
     */
    private void getItemCountToScan() {

        String bodyText = "Enter number of item(s) to scan out of " + this.item.itemCount;
        String headerText = "Enter Item Count";

        new NumberInputAlertDialogBuilder(listener.getContext(), item.itemCount, headerText,
                bodyText, numberInputDialogEventListener).create().show();

    }

    /**
     * The serial prompt is built on the current activity, not the listener's context, and is
     * prefilled from the stored StopItemTransaction. OK passes the typed text to setSerialNumber.
     * The neutral button starts barcode scanning instead, so any scanned value arrives later
     * through the activity result.
     */
    private void onCaptureSerialNumber(){
        LayoutInflater inflater = LayoutInflater.from(ETrackApp.getCurrentActivity());
        View promptsView = inflater.inflate(R.layout.input_serial_number, null);
        AlertDialog.Builder alertDialogBuilder = new EtrackAlertDialogBuilder(ETrackApp.getCurrentActivity());
        alertDialogBuilder.setView(promptsView);
        final EditText userInput = promptsView.findViewById(R.id.serial_number_edittextview);

        StopItemTransaction  itemTransaction =
                StopItemTransaction.getFor(this.item.pKey, this.item.stopPKey);

        userInput.setText(itemTransaction.serialNumber);
        alertDialogBuilder.setCancelable(true).setTitle(R.string.enter_serial_number)
                .setPositiveButton(R.string.ok_button_text, (dialog, which) -> {
                    setSerialNumber(userInput.getText().toString());

                }).setNegativeButton(R.string.cancel_caps, (dialog, which) -> {
                    dialog.cancel();
                }).setNeutralButton(R.string.scan_caps, (dialogInterface, id)-> {
                    openItemBarcodeScanActivity();
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        // Forces the soft keyboard open so the serial can be typed straight away.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        alertDialog.show();
    }

    private void openItemBarcodeScanActivity(){
        // The result arrives in the host activity's onActivityResult under request code
        // Item_barcode_scan_request. The activity must handle that code for the scanned serial
        // number to be used.
        listener.getContext().startActivityForResult(
                new Intent(listener.getContext(), ItemBarcodeScanActivity.class)
                        .putExtra("shipmentItemPKey",this.item.pKey)
                        .putExtra("stopPKey", this.item.stopPKey),
                Constants.RequestCode.Item_barcode_scan_request
        );
    }

    /**
     * Does not store anything itself; it hands the value, with the item and stop keys, to the
     * listener to persist and redraw.
     */
    public  void setSerialNumber(String serialNumber){
        listener.onSerialNumberUpdated(this.item.pKey, this.item, this.item.stopPKey, serialNumber);
    }

    /**
     * Called after the dimension dialog saves. It reloads the ShipmentItem and Stop by the keys
     * the dialog reports and passes them to the listener with the configured view model.
     */
    private final UpdateItemAlertDialogBuilder.UpdateItemAlertDialogEventListener updateItemAlertDialogEventListener = new UpdateItemAlertDialogBuilder.
        UpdateItemAlertDialogEventListener() {
        @Override
        public void onItemUpdate(long stopPkey, long shipmentItemPKey) {
            ShipmentItem shipmentItem = ShipmentItem.getByPKey(shipmentItemPKey);
            final Stop stop = Stop.getByPKey(stopPkey);
            listener.onItemDimensionsUpdated(shipmentItem, (ItemViewModel) cardConfiguration.item, stop);
        }
    };

    /**
     * A single manual opens directly. Otherwise a chooser lists the manual names in list order,
     * and the chosen index selects the matching path and type. An empty list also takes the
     * chooser branch and shows a dialog with no entries.
     */
    public void onAssemblyInstruction() {
        final  List<InstructionsManual> instructionsManuals = cardConfiguration.instructionsManuals;

        if (instructionsManuals.size() == 1) {
            onInstructionManual(instructionsManuals.get(0).path, instructionsManuals.get(0).type);
        } else {
            ArrayList<String> manuals = new ArrayList<>();
            for (InstructionsManual instructionsManual : instructionsManuals) {
                manuals.add(instructionsManual.name);
            }
            final String[] instructionsManualsStrings = manuals.toArray(new String[manuals.size()]);

           new EtrackAlertDialogBuilder(listener.getContext()).setTitle(R.string.select_manual)
              .setItems(instructionsManualsStrings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onInstructionManual(instructionsManuals.get(which).path, instructionsManuals.get(which).type);
                        dialog.dismiss();
                    }
                }).show();
        }
    }

    /**
     * Lists the open pallet ids from the configuration. The tapped id is applied to the whole
     * combined group by addToPallet.
     */
    private void onAddToPallet() {
        final String[] openPallets = cardConfiguration.openPalletIds.toArray(new String[cardConfiguration.openPalletIds.size()]);
        new EtrackAlertDialogBuilder(listener.getContext())
                .setTitle(R.string.select_pallet)
                .setItems(openPallets, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addToPallet(openPallets[which]);
                    }
                })
                .show();
    }

    /**
     * Every item in the combined group gets the same pallet id before the listener is notified
     * once with the pallet and this card's stop.
     */
    private void addToPallet(final String palletId) {
        List<ItemViewModel> combinedItems = this.item.getCombinedItemsGroup();
        for (ItemViewModel combinedItem : combinedItems) {
            updatePallet(palletId, combinedItem.stopPKey, combinedItem.pKey);
        }
        listener.onItemAddedInPallet(palletId,this.item.stopPKey);
    }
    /**
     * Clears the pallet of every item in the combined group by writing a null pallet id, then
     * notifies the listener once.
     */
    private void onRemoveFromPallet() {
        List<ItemViewModel> combinedItems = this.item.getCombinedItemsGroup();
        for (ItemViewModel combinedItem : combinedItems) {
            updatePallet(null, combinedItem.stopPKey, combinedItem.pKey);
        }
        listener.onItemRemovedFromPallet();
    }

    /**
     * Writes the pallet id for one item at one stop through StopItemTransaction; callers loop over
     * group members themselves.
     */
    private ItemViewModel updatePallet(String palletId, long stopPkey, long pKey) {
        StopItemTransaction.updatePalletId(stopPkey, pKey, palletId);
        return this.item;
    }

    /**
     * Path and type are passed as stored on the manual record to PDFTools for display.
     */
    private void onInstructionManual(final String path, final String type) {
        PDFTools.showPDFUrl(listener.getContext(), path, type);
    }

    /**
     * Counts conditions from ShipmentItem.getConditions(stop). The unscan check instead uses
     * getConditionsOnlyForThisStop.
     */
    private boolean hasItemConditions() {
        ShipmentItem shipmentItem = ShipmentItem.getByPKey(this.item.pKey);
        Stop stop = Stop.getByPKey(this.item.stopPKey);
        return shipmentItem.getConditions(stop).size() > 0;
    }

    /**
     * The conditions screen identifies the item by the stop and shipment item keys passed as
     * extras.
     */
    private void onItemConditions() {
        listener.getContext().startActivity(
                new Intent(listener.getContext(), ItemConditionsActivity.class)
                        .putExtra("stopPKey", this.item.stopPKey)
                        .putExtra("shipmentItemPKey", this.item.pKey));
    }

    /**
     * The dialog reports back through updateItemAlertDialogEventListener once dimensions are
     * saved.
     */
    private void onEditDimensions() {
        UpdateItemAlertDialogBuilder builder = new UpdateItemAlertDialogBuilder(listener.getContext(),
                this.item.stopPKey, this.item.pKey, this.updateItemAlertDialogEventListener);
        builder.create().show();
    }

    /**
     * Scans only the first count items of the group's stored list. For example, with a group of
     * five and count 2, the first two are scanned. A count larger than the list throws
     * IndexOutOfBoundsException from subList.
     */
    private void onScan(int count) {
        ShipmentItem shipmentItem = ShipmentItem.getByPKey(this.item.pKey);
        Stop stop = Stop.getByPKey(this.item.stopPKey);

        List<ShipmentItem> combinedShipmentItems = StopItemGroup.getShipmentItemsForGroup(stop,
                shipmentItem.getUniqueKeyForItem(stop));

        ScanProcessor.scanItem(stop, combinedShipmentItems.subList(0, count));
        // The stop's item groups are rebuilt before the listener is told, so the listener's redraw
        // sees the regrouped items.
        RouteStore.getInstance().updateItemGroupsForStop(stop);
        this.listener.onItemScanStatusChanged(shipmentItem, this.item, stop);
    }

    /**
     * Unlike scanning, unscanning takes the whole combined group and asks for no count.
     */
    private void onUnScan() {
        ShipmentItem shipmentItem = ShipmentItem.getByPKey(this.item.pKey);
        Stop stop = Stop.getByPKey(this.item.stopPKey);

        // A blocked unscan shows its reasons in a dialog and leaves the data unchanged.
        if (canUnScanItem(this.item, this.item.stopPKey)) {
            List<ShipmentItem> combinedShipmentItems = StopItemGroup.getShipmentItemsForGroup(stop,
                    shipmentItem.getUniqueKeyForItem(stop));
            ScanProcessor.unScanItem(stop, combinedShipmentItems);
            RouteStore.getInstance().updateItemGroupsForStop(stop);
            this.listener.onItemScanStatusChanged(shipmentItem, this.item, stop);
        }
    }

    /**
     * Only this card's own item key is marked missing, not the rest of its combined group. The
     * write happens only after the user confirms.
     */
    private void onMarkMissing() {
        new EtrackAlertDialogBuilder(listener.getContext())
                .setMessage(listener.getContext().getString(R.string.item_mark_missing_message))
                .setPositiveButton(R.string.alert_dialog_yes_message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ArrayList<Long> selectedItemPkeys = new ArrayList<Long>();
                        selectedItemPkeys.add(item.pKey);

                        ShipmentItem shipmentItem = ShipmentItem.getByPKey(item.pKey);
                        Stop stop = Stop.getByPKey(item.stopPKey);

                        stop.markItemsAsMissing(selectedItemPkeys);
                        RouteStore.getInstance().updateItemGroupsForStop(stop);
                        listener.onItemMissingStatusChanged(shipmentItem, (ItemViewModel) cardConfiguration.item,
                                stop);
                    }
                })
                .setNegativeButton(R.string.alert_dialog_no_message, null)
                .show();

    }

    /**
     * Removes the missing condition by item key and the stop's location id. The item groups are
     * then rebuilt and the listener notified, as for marking.
     */
    private void onUnMarkMissing() {
        new EtrackAlertDialogBuilder(listener.getContext())
                .setMessage(listener.getContext().getString(R.string.item_unmark_missing_message))
                .setPositiveButton(R.string.alert_dialog_yes_message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Stop stop = Stop.getByPKey(item.stopPKey);
                        ShipmentItem shipmentItem = ShipmentItem.getByPKey(item.pKey);
                        ShipmentItemConditionTransaction.
                                deleteMissingItemConditionFor(item.pKey,
                                        stop.locationId);

                        RouteStore.getInstance().updateItemGroupsForStop(stop);
                        listener.onItemMissingStatusChanged(shipmentItem,
                                (ItemViewModel) cardConfiguration.item, stop);
                    }
                })
                .setNegativeButton(R.string.alert_dialog_no_message, null)
                .show();
    }

    /**
     * Returns true only when no blocking reason exists. Otherwise it shows every reason in one
     * dialog, separated by blank lines, and returns false.
     */
    private boolean canUnScanItem(ItemViewModel item, long stopPKey) {
        boolean canUnScan = false;
        List<String> reasons = getReasonsWhyCannotUnScan(item, stopPKey);

        if (reasons.size() == 0) {
            canUnScan = true;
        } else {
            new EtrackAlertDialogBuilder(ETrackApp.getCurrentActivity())
                    .setTitle(R.string.cannot_unconfirm_item)
                    .setMessage(TextUtils.join("\n\n", reasons))
                    .setPositiveButton(R.string.ok_button_text, null)
                    .show();
        }

        return canUnScan;
    }

    /**
     * Collects every reason rather than stopping at the first, so the user sees all blockers
     * together. For example, modified dimensions plus two stop conditions give two entries, the
     * second using the plural form for 2.
     */
    private List<String> getReasonsWhyCannotUnScan(ItemViewModel item, long stopPKey) {
        List<String> reasons = new ArrayList<String>();

        if (itemDimensionsAreModified(item, stopPKey)) {
            reasons.add(Utility.getResourceString(R.string.cannot_un_confirm_item_dimensions_are_modified));
        }

        if (barcodeIsAssigned(item)) {
            reasons.add(Utility.getResourceString(R.string.cannot_un_confirm_barcode_assigned));
        }

        int itemConditions = getItemConditions(item, stopPKey);
        if (itemConditions > 0) {
            reasons.add(Utility.getResourcePluralString(R.plurals.cannot_un_confirm_item_condition_added,
                    itemConditions));
        }

        return reasons;
    }

    /**
     * Only a tracking-number transaction still Pending blocks unscanning; a missing or non-pending
     * transaction does not.
     */
    private boolean barcodeIsAssigned(ItemViewModel item) {
        ItemTrackingNumberTransaction itemTrackingNumberTransaction =
                ItemTrackingNumberTransaction.getFor(item.pKey);

        return itemTrackingNumberTransaction != null && itemTrackingNumberTransaction.transactionStatus == TransactionStatus.Pending;
    }

    /**
     * Any dimension transaction recorded for this item at this stop counts as a modification.
     */
    private boolean itemDimensionsAreModified(ItemViewModel item, long stopPKey) {
        return ItemDimensionTransaction.existsFor(item.pKey,
                stopPKey);
    }

    /**
     * Counts only conditions tied to this stop, so conditions from other stops do not block
     * unscanning.
     */
    private int getItemConditions(ItemViewModel item, long stopPKey) {
        ShipmentItem shipmentItem = ShipmentItem.getByPKey(item.pKey);
        final Stop stop = Stop.getByPKey(stopPKey);
        return shipmentItem.getConditionsOnlyForThisStop(stop).size();
    }
}
