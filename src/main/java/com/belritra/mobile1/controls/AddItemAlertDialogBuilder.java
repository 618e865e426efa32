/*
 * Shows a form for adding an item to a stop under a given tracking number and a generic SKU, then
 * sends it to the item service and stores it locally. The constructor loads the stop and SKU;
 * create() builds the dialog, and the show listener attaches the Save and Cancel handlers and
 * fills in the SKU and tracking number. Save validates the description and dimensions, then
 * AddItemAsyncTask calls the service off the UI thread. On success it saves the item, marks it
 * scanned and notifies the listener. Warnings and the cancel prompt re-show the form after the
 * click handler has dismissed it.
 */
package com.belritra.mobile1.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.activities.BaseActivity;
import com.belritra.mobile1.framework.Analytic;
import com.belritra.mobile1.framework.ItemDimension;
import com.belritra.mobile1.framework.RouteStore;
import com.belritra.mobile1.framework.ScanProcessor;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.AddItemServiceResponse;
import com.belritra.mobile1.model.data.ShipmentItem;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.services.ItemService;

public class AddItemAlertDialogBuilder extends EtrackAlertDialogBuilder {

    private Activity mActivity;
    private AlertDialog mDialog;
    private Stop stop;
    private String trackingNumber;
    private String genericSku;
    private AddItemAlertDialogEventListener addItemAlertDialogEventListener;

    public AddItemAlertDialogBuilder(Activity activity, long stopPKey, String trackingNumber,
                                     AddItemAlertDialogEventListener listener) {

        super(activity);
        mActivity = activity;
        addItemAlertDialogEventListener = listener;
        setData(stopPKey, trackingNumber);
    }

    /**
     * Save and Cancel get null listeners here; the real handlers are attached in onShow, since the
     * buttons only exist once the dialog is shown. setCancelable(false) keeps back and outside
     * taps from closing the form.
     */
    public AlertDialog create() {

        setTitle(R.string.item_menu_add_item).setView(mActivity.getLayoutInflater().inflate(R.layout.activity_add_item,
                null)).setCancelable(false).setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string.cancel, null);

        mDialog = super.create();

        setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {

                setButtonsCallback(mDialog);
                initializeUI();
                Analytic.sendScreenView("AddItemActivity");
            }
        });

        return mDialog;
    }

    public void setButtonsCallback(final AlertDialog dialog) {

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // dismiss runs even when onSave returns early on invalid input;
                // showValidationWarning then re-shows this dialog when its OK is tapped.
                onSave();
                dialog.dismiss();
            }
        });

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // onCancel opens a confirmation and this dialog is dismissed behind it; No
                // re-shows it, Yes leaves it closed.
                onCancel();
                dialog.dismiss();
            }
        });
    }

    private void initializeUI() {

        TextView skuTextView = (TextView) mDialog.findViewById(R.id.add_item_sku);
        skuTextView.setText(this.genericSku);

        TextView trackingNumberTextView = (TextView) mDialog.findViewById(R.id.add_item_tracking_number);
        trackingNumberTextView.setText(this.trackingNumber);
    }

    /**
     * Runs from the constructor, before create(); the SKU read here is both shown in the form and
     * stored on the new item.
     */
    public void setData(long stopPKey, String trackingNumber) {

        this.stop = Stop.getByPKey(stopPKey);
        this.trackingNumber = trackingNumber;
        this.genericSku = Settings.getInstance().getSkuForAddItem();

    }

    private void onCancel() {

        (new EtrackAlertDialogBuilder(mDialog.getContext())).setTitle(R.string.confirm)
                .setMessage(R.string.add_item_cancellation_confirmation)
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Re-shows the form that the Cancel handler dismissed, so the user can
                        // keep editing.
                        mDialog.show();
                    }
                })
                .setPositiveButton(R.string.yes, null).show();
    }

    /**
     * Carries the form values captured at Save time; the stop, SKU, dialog, activity and listener
     * come from the enclosing builder.
     */
    class AddItemAsyncTask extends AsyncTask<Void, Void, AddItemServiceResponse> {

        private String trackingNumber;
        private String description;
        private ItemDimension dimension;
        private String modelNumber;

        public AddItemAsyncTask(String trackingNumber, String description, ItemDimension dimension,
                                String modelNumber) {

            this.trackingNumber = trackingNumber;
            this.description = description;
            this.dimension = dimension;
            this.modelNumber = modelNumber;
        }

        /**
         * mActivity must be a BaseActivity, since both progress calls cast it.
         */
        @Override
        protected void onPreExecute() {

            ((BaseActivity) mActivity).showProgress(mActivity.getString(R.string.add_item_sync_in_progress,
                    this.trackingNumber));
        }

        @Override
        protected AddItemServiceResponse doInBackground(Void... params) {

            // When offline it returns null without calling the service; onPostExecute reads null
            // as the no-network case.
            if (!Utility.isOnline()) {
                return null;
            }

            ItemService itemService = new ItemService();
            return itemService.addNewItem(stop, trackingNumber, description, dimension, modelNumber);
        }

        @Override
        protected void onPostExecute(AddItemServiceResponse response) {

            ((BaseActivity) mActivity).hideProgress();
            // There are three outcomes: null (offline) gives only a toast, and a response with
            // getIsSucceeded false gives a failure toast. Otherwise the item is stored locally and
            // the listener is told its tracking number.
            if (response == null) {
                Utility.showShortToast(mActivity, mActivity.getString(R.string.add_item_no_network_message));
            } else if (!response.getIsSucceeded()) {
                Utility.showShortToast(mActivity, mActivity.getString(R.string.add_item_failed_message));
                mDialog.dismiss();
            } else {
                Analytic.setData("Activity", "NewItemAddedEvent", "AddItemActivity", null);
                // The local item takes its key from the service response.
                actuallyAddItemWithPKey(response.itemPKey);
                addItemAlertDialogEventListener.onItemAdd(trackingNumber);
                mDialog.dismiss();
            }
        }

        /**
         * Builds the local item with quantity 1, no assembly and the generic SKU, and saves it. It
         * then marks the item scanned for the stop, reloads the shipment's items and recomputes
         * the stop's item groups, in that order.
         */
        private void actuallyAddItemWithPKey(long itemPKey) {

            ShipmentItem newItem = new ShipmentItem();
            newItem.pKey = itemPKey;
            newItem.shipmentPKey = stop.shipmentPKey;
            newItem.description = this.description;
            newItem.quantity = 1;
            newItem.requiresAssembly = false;
            newItem.stockKeepingUnit = genericSku;
            newItem.trackingNumber = this.trackingNumber;
            newItem.setDimension(dimension);
            newItem.modelNumber = this.modelNumber;
            newItem.save();

            ScanProcessor.scanItem(stop, newItem);
            refreshItems();
            RouteStore.getInstance().updateItemGroupsForStop(stop);

        }
    }

    private EditText getDescriptionView() {

        return (EditText) mDialog.findViewById(R.id.add_item_description);
    }

    private EditText getModelNumberView() {

        return (EditText) mDialog.findViewById(R.id.add_item_model_number);
    }

    private EditText getWeightView() {

        return (EditText) mDialog.findViewById(R.id.add_item_weight);
    }

    private EditText getHeightView() {

        return (EditText) mDialog.findViewById(R.id.add_item_height);
    }

    private EditText getWidthView() {

        return (EditText) mDialog.findViewById(R.id.add_item_width);
    }

    private EditText getLengthView() {

        return (EditText) mDialog.findViewById(R.id.add_item_length);
    }

    /**
     * The description is checked before the dimensions, and the first failure shows a warning and
     * sends nothing. A blank description stops before the dimension fields are even read.
     */
    private void onSave() {


        String description = getDescriptionView().getText().toString();

        if (Utility.isNullOrEmpty(description)) {
            showValidationWarning(mActivity.getString(R.string.add_item_description_missing_message));
            return;
        }

        ItemDimension dimension = getDimension();
        String validationMessage = null;

        // null means length, width or height is empty or zero; a dimension that fails isValid gets
        // the exceeds-capacity message instead.
        if (dimension == null) {
            validationMessage = mActivity.getString(R.string.item_dimension_missing_message);
        } else if (!dimension.isValid()) {
            validationMessage = mActivity.getString(R.string.item_dimension_exceeds_max_capacity_message);
        }

        String modelNumber = getModelNumberView().getText().toString();

        if (validationMessage != null) {
            showValidationWarning(validationMessage);
            return;
        }

        createNewItem(description, dimension, modelNumber);
    }

    /**
     * The OK button re-shows the form, which the Save handler dismissed after onSave returned.
     */
    private void showValidationWarning(String message) {

        TextView messageView = (TextView) (new EtrackAlertDialogBuilder(mDialog.getContext())).setMessage(message)
                .setTitle(R.string.alert).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        mDialog.show();
                    }
                })
                .show()
                .findViewById(android.R.id.message);

    }

    /**
     * Returns null as soon as length, width or height is empty or parses to 0; weight is optional
     * and defaults to 0. For example, length 40, width 30, height 20 and an empty weight give
     * ItemDimension(40, 30, 20, 0), while a height of 0 gives null.
     */
    private ItemDimension getDimension() {

        ItemDimension dimension = null;

        String lenStr = getLengthView().getText().toString();
        if (Utility.isNullOrEmpty(lenStr) || Integer.valueOf(lenStr) == 0) {
            return dimension;
        }

        String widthStr = getWidthView().getText().toString();
        if (Utility.isNullOrEmpty(widthStr) || Integer.valueOf(widthStr) == 0) {
            return dimension;
        }

        String heightStr = getHeightView().getText().toString();
        if (Utility.isNullOrEmpty(heightStr) || Integer.valueOf(heightStr) == 0) {
            return dimension;
        }

        String weightStr = getWeightView().getText().toString();
        int weight = 0;

        if (!Utility.isNullOrEmpty(weightStr)) {
            weight = Integer.valueOf(weightStr);
        }

        dimension = new ItemDimension(Integer.valueOf(lenStr), Integer.valueOf(widthStr), Integer.valueOf(heightStr),
                weight);

        return dimension;
    }

    private void createNewItem(String description, ItemDimension dimension, String modelNumber) {

        // A new task is made for each save, because an AsyncTask instance can be executed only
        // once.
        AddItemAsyncTask task = new AddItemAsyncTask(this.trackingNumber, description, dimension, modelNumber);
        task.execute();
    }

    public interface AddItemAlertDialogEventListener {

        public void onItemAdd(String trackingNumber);
    }

    /**
     * Reloads the items of the stop's shipment after the new item has been saved.
     */
    private void refreshItems() {

        stop.getShipment().refreshItems();
    }

}
