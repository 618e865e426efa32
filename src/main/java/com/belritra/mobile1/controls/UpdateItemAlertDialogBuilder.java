/*
 * Builds a modal dialog for editing an item's length, width, height and weight at one stop. The
 * constructor loads the stop and item by key. create inflates the form with Save and Reset
 * buttons, and once the dialog is shown their handlers are replaced so a click runs onSave or
 * resetDimensions instead of closing the dialog. On Save the four fields are read, and missing or
 * out-of-range values bring up a warning. Otherwise dimension transactions are stored, the
 * listener is notified with the stop and item keys, and the dialog is dismissed.
 */
package com.belritra.mobile1.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.belritra.mobile1.R;
import com.belritra.mobile1.framework.Analytic;
import com.belritra.mobile1.framework.ItemDimension;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.data.ShipmentItem;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.StopItemGroup;
import com.belritra.mobile1.model.data.transactions.ItemDimensionTransaction;

import java.util.List;

public class UpdateItemAlertDialogBuilder extends EtrackAlertDialogBuilder {
    private Activity mActivity;
    private AlertDialog mDialog;
    private UpdateItemAlertDialogEventListener mUpdateItemAlertDialogEventListener;
    private Stop stop;
    private ShipmentItem item;

    public interface UpdateItemAlertDialogEventListener {
        void onItemUpdate(long stopId, long shipmentItemId);
    }

    /**
     * The stop and item are loaded here, before create, and the later methods dereference both
     * without null checks.
     */
    public UpdateItemAlertDialogBuilder(Activity activity, long stopPKey, long shipmentItemPKey,
                                        UpdateItemAlertDialogEventListener updateItemAlertDialogEventListener) {
        super(activity);
        this.mActivity = activity;
        this.mUpdateItemAlertDialogEventListener = updateItemAlertDialogEventListener;
        setData(stopPKey, shipmentItemPKey);
    }

    @Override
    public AlertDialog create() {
        // The buttons start with null listeners, and the dialog cannot be cancelled, so back
        // presses and outside touches leave it open.
        setTitle(R.string.title_activity_item_dimensions)
                .setView(mActivity.getLayoutInflater().inflate(R.layout.activity_item_dimensions, null))
                .setCancelable(false)
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string.reset, null);

        // mDialog must be set before the dialog is shown, because every field getter looks its
        // view up on it.
        mDialog = super.create();

        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                setButtonsCallback(mDialog);
                initializeUI();
                Analytic.sendScreenView("ItemDimensionsActivity");
            }
        });

        return mDialog;
    }

    /**
     * Setting the buttons' own click listeners replaces the dialog's default handling, which would
     * dismiss on any click, so dismissal then happens only in onSave; getButton returns these
     * buttons only once the dialog is shown.
     */
    public void setButtonsCallback(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSave();
            }
        });

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetDimensions();
            }
        });
    }

    private void initializeUI() {
        setDimensions();
    }

    public void setData(long stopPkey, long shipmentItemPKey) {
        this.stop = Stop.getByPKey(stopPkey);
        this.item = ShipmentItem.getByPKey(shipmentItemPKey);
    }

    private void setDimensions() {
        ItemDimension dimension;
        // The fields start from the item's current dimension, whereas resetDimensions uses the
        // item's own length, width, height and weight fields.
        dimension = item.getDimension();
        getLengthView().setText(String.valueOf(dimension.length));
        getWidthView().setText(String.valueOf(dimension.width));
        getHeightView().setText(String.valueOf(dimension.height));
        getWeightView().setText(String.valueOf(dimension.weight));
    }

    private void resetDimensions() {
        getLengthView().setText(String.valueOf(item.length));
        getWidthView().setText(String.valueOf(item.width));
        getHeightView().setText(String.valueOf(item.height));
        getWeightView().setText(String.valueOf(item.weight));
    }

    private EditText getWeightView() {
        return (EditText) mDialog.findViewById(R.id.item_dimension_weight);
    }

    private EditText getHeightView() {
        return (EditText) mDialog.findViewById(R.id.item_dimension_height);
    }

    private EditText getWidthView() {
        return (EditText) mDialog.findViewById(R.id.item_dimension_width);
    }

    private EditText getLengthView() {
        return (EditText) mDialog.findViewById(R.id.item_dimension_length);
    }

    /**
     * Example: length 10 and width 0 give a null dimension, so the missing message appears and
     * nothing is saved or dismissed.
     */
    private void onSave() {
        ItemDimension dimension = getDimension();

        String validationMessage = null;
        if (dimension == null) {
            validationMessage = mActivity.getString(R.string.item_dimension_missing_message);
        } else if (!dimension.isValid()) {
            validationMessage = mActivity.getString(R.string.item_dimension_exceeds_max_capacity_message);
        }

        if (validationMessage != null) {
            showValidationWarning(validationMessage);
        } else {
            saveDimension(dimension);

            Analytic.setData("Activity", "UpdateDimension", "ItemDimensionsActivity", null);
            // The listener is called without a null check, so one must be supplied to the
            // constructor.
            mUpdateItemAlertDialogEventListener.onItemUpdate(stop.pKey, item.pKey);

            mDialog.dismiss();
        }
    }

    private void saveDimension(ItemDimension dimension) {
        // An unchanged dimension writes nothing, and a dimension equal to the original only
        // deletes this item's transaction at this stop, even when the stop combines items.
        if (item.getDimension().equals(dimension)) {
            return;
        }

        if(item.areDimensionsEqualToOriginal(dimension)) {
            ItemDimensionTransaction.deleteFor(item.pKey, stop.pKey);
            return;
        }

        final List<ShipmentItem> shipmentItems;
        // When the stop combines items and this item is not in a pallet, every item sharing its
        // group key gets the same dimension; otherwise only this item does.
        if(stop.canCombineItems() && !item.isInPallet(stop.pKey)) {
            shipmentItems = StopItemGroup.getShipmentItemsForGroup(stop, item.getUniqueKeyForItem(stop));
        }
        else {
            shipmentItems = Stream.of(item).collect(Collectors.toList());
        }

        for (ShipmentItem shipmentItem : shipmentItems) {
            ItemDimensionTransaction dimensionTransaction = ItemDimensionTransaction.getFor(shipmentItem.pKey, stop.pKey);

            // An existing transaction is updated and the loop moves on to the next group item.
            // Items without one get a new transaction.
            if (dimensionTransaction != null) {
                dimensionTransaction.setDimension(dimension);
                dimensionTransaction.save();
                continue;
            } else {
                ItemDimensionTransaction dimensionTransactionToInsert = ItemDimensionTransaction.createNew(Settings.getInstance().getDriverId(), stop, shipmentItem.pKey, dimension);
                dimensionTransactionToInsert.save();
            }
        }
    }

    private void showValidationWarning(String message) {
        // The warning's OK button shows the edit dialog again.
        new EtrackAlertDialogBuilder(mDialog.getContext())
                .setMessage(message)
                .setTitle(R.string.alert)
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mDialog.show();
                    }
                }).show();
    }

    private ItemDimension getDimension() {
        ItemDimension dimension = null;

        // Fields are checked in the order length, width, height, weight, and the first empty or
        // zero one leaves the result null. Integer.valueOf throws NumberFormatException for text
        // that is not an integer, which is not caught here; negative values pass and are left to
        // isValid.
        String length = getLengthView().getText().toString();
        if (!Utility.isNullOrEmpty(length) && Integer.valueOf(length) != 0) {

            String width = getWidthView().getText().toString();
            if (!Utility.isNullOrEmpty(width) && Integer.valueOf(width) != 0) {

                String height = getHeightView().getText().toString();
                if (!Utility.isNullOrEmpty(height) && Integer.valueOf(height) != 0) {

                    String weight = getWeightView().getText().toString();
                    if (!Utility.isNullOrEmpty(weight) && Integer.valueOf(weight) != 0) {

                        dimension = new ItemDimension(
                                Integer.valueOf(length),
                                Integer.valueOf(width),
                                Integer.valueOf(height),
                                Integer.valueOf(weight));
                    }
                }
            }
        }
        return dimension;
    }
}
