/*
 * Shows the condition records of one shipment item at a stop and lets the user add, delete and
 * photograph them. A new condition goes through a chain of dialogs: the item count for a combined
 * group, then the condition type, then the rejection choice, then an optional RA number. It may
 * then wait on child screens for location sets or a camera image, whose results come back through
 * onActivityResult. The fields hold the pending condition, image id, path and timestamp between
 * launching a child screen and its result, and are kept in the saved instance state. Each save,
 * delete or image delete is applied to every item in the item's group, not only the one shown.
 */
package com.belritra.mobile1.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.ExceptionsAdapterForDialog;
import com.belritra.mobile1.adapters.ItemConditionsAdapter;
import com.belritra.mobile1.adapters.viewhelper.ImageTag;
import com.belritra.mobile1.adapters.viewhelper.ImageTapListener;
import com.belritra.mobile1.controls.EtrackAlertDialogBuilder;
import com.belritra.mobile1.controls.NumberInputAlertDialogBuilder;
import com.belritra.mobile1.framework.Analytic;
import com.belritra.mobile1.framework.Constants;
import com.belritra.mobile1.framework.LogHelper;
import com.belritra.mobile1.framework.RouteStore;
import com.belritra.mobile1.handlers.SaveImageTransactionHandler;
import com.belritra.mobile1.model.data.ConditionLocationCode;
import com.belritra.mobile1.model.data.ExceptionType;
import com.belritra.mobile1.model.data.ShipmentItem;
import com.belritra.mobile1.model.data.ShipmentItemConditionSet;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.StopItemGroup;
import com.belritra.mobile1.model.data.transactions.ShipmentItemCondition;
import com.belritra.mobile1.model.data.transactions.ShipmentItemConditionImageTransaction;
import com.belritra.mobile1.model.data.transactions.ShipmentItemConditionTransaction;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class ItemConditionsActivity extends BaseActivity implements ImageTapListener {

    private static final String SELECTED_ITEM_CONDITION = "SelectedItemCondition";
    private static final String SELECTED_IMAGE = "SelectedImage";
    private Stop stop = null;
    private ShipmentItem shipmentItem = null;
    private List<ShipmentItem> shipmentItems = null;

    /**
     * Condition waiting for the location sets screen; set just before that screen starts and
     * cleared when its result arrives.
     */
    private ShipmentItemConditionTransaction selectedItemCondition;
    /**
     * Id of the condition that a pending camera capture belongs to, read when the camera result is
     * saved.
     */
    private Long selectedExceptionTransactionId;
    private Long selectedImageTransactionId;
    /**
     * Path and timestamp of the image being captured, fixed before the camera opens so the result
     * handler saves the same values.
     */
    private String newImageFilePath;
    private Date imageAddedOn;
    /**
     * How many items of the group receive the new condition, counting the shown item. It starts at
     * 1, comes from the count dialog and is set back to 0 after each save.
     */
    private int itemCountToAddConditionFor = 1;

    /**
     * True from the moment a new condition type is picked, and false after an image tap or delete.
     * When it is true and the group has more than one item, the screen finishes once the new
     * condition is fully saved.
     */
    private boolean isNewItemConditionBeingAddded = false;

    ItemConditionsAdapter adapter = null;
    /**
     * Request codes that tell onActivityResult which child screen is returning.
     */
    private static final int LOCATION_SETS_REQUEST = 6666;
    private static final int IMAGE_VIEWER_REQUEST = 7777;

    /**
     * Bundle keys for the pending-capture fields written in onSaveInstanceState.
     */
    private final String SELECTED_IMAGE_TRANSACTION_ID = "SELECTED_IMAGE_TRANSACTION_ID";
    private final String SELECTED_EXCEPTION_TRANSACTION_ID = "SELECTED_EXCEPTION_TRANSACTION_ID";
    private final String NEW_IMAGE_FILE_PATH = "NEW_IMAGE_FILE_PATH";
    private final String ADDED_ON = "ADDED_ON";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setData must run before setupListView, because the adapter and header need stop and
        // shipmentItem.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_conditions);
        setData();

        setupListView();
        Analytic.sendScreenView("ItemConditionsActivity");
    }

    private void setupListView() {
        adapter = new ItemConditionsAdapter(stop, shipmentItem, this);
        ListView exceptionsListView = ((ListView) findViewById(R.id.item_conditions_list));
        View header = getLayoutInflater().inflate(R.layout.group_item_condition, null);
        // The header is added before setAdapter and is passed false so it can't be selected; it
        // carries the tracking-number title filled in just below.
        exceptionsListView.addHeaderView(header, null, false);
        ((TextView) findViewById(R.id.header_tracking_number_id)).setText(String.format(getString(R.string.shipment_item_condition_title), shipmentItem.getTrackingNumber()));
        adapter.notifyDataSetChanged();
        exceptionsListView.setAdapter(adapter);
        // When the adapter has no rows, the no_item_conditions view is shown in place of the list.
        exceptionsListView.setEmptyView(findViewById(R.id.no_item_conditions));
    }

    private void setData() {
        // The stop and item keys come from intent extras and default to -1 when absent.
        stop = Stop.getByPKey(this.getIntent().getLongExtra("stopPKey", -1));
        final ShipmentItem item = ShipmentItem.getByPKey(this.getIntent().getLongExtra("shipmentItemPKey", -1));
        shipmentItem = item;
        // For a stop that combines items, and an item not in a pallet at it, the group is every
        // item sharing this item's unique key. Otherwise the group is a one-element list holding
        // just this item.
        shipmentItems = stop.canCombineItems() && !shipmentItem.isInPallet(stop.pKey) ? StopItemGroup.getShipmentItemsForGroup(stop, shipmentItem.getUniqueKeyForItem(stop)) : new ArrayList<ShipmentItem>() {
            {
                add(item);
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws from stored data each time the screen returns, so changes made while a child
        // screen was open show up.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        // Only non-null values are written, so each key is in the bundle only while its capture or
        // selection is pending.
        if (selectedItemCondition != null) {
            savedInstanceState.putSerializable(SELECTED_ITEM_CONDITION, selectedItemCondition);
        }
        if (selectedExceptionTransactionId != null) {
            savedInstanceState.putLong(SELECTED_EXCEPTION_TRANSACTION_ID, selectedExceptionTransactionId);
        }
        if (selectedImageTransactionId != null) {
            savedInstanceState.putLong(SELECTED_IMAGE_TRANSACTION_ID, selectedImageTransactionId);
        }
        if (newImageFilePath != null) {
            savedInstanceState.putString(NEW_IMAGE_FILE_PATH, newImageFilePath);
        }
        if (imageAddedOn != null) {
            savedInstanceState.putLong(ADDED_ON, imageAddedOn.getTime());
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A condition still held in memory takes priority over the one in the bundle.
        if (selectedItemCondition == null) {
            selectedItemCondition = (ShipmentItemConditionTransaction) savedInstanceState.getSerializable(SELECTED_ITEM_CONDITION);
        }

        selectedExceptionTransactionId = savedInstanceState.getLong(SELECTED_EXCEPTION_TRANSACTION_ID);
        selectedImageTransactionId = savedInstanceState.getLong(SELECTED_IMAGE_TRANSACTION_ID);
        newImageFilePath = savedInstanceState.getString(NEW_IMAGE_FILE_PATH);
        imageAddedOn = new Date(savedInstanceState.getLong(ADDED_ON));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.item_conditions_menu, menu);
        MenuItem addConditionMenuItem = menu.findItem(R.id.add_item_condition);
        // The add action appears only when the item allows another condition at this stop.
        addConditionMenuItem.setVisible(shipmentItem.canAddCondition(stop));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.add_item_condition:
                // For a group of more than one item, the user first picks how many items the
                // condition applies to. A single item goes straight to the type dialog with the
                // default count of 1.
                if (shipmentItems.size() > 1) {
                    getCountForItemToBeProcessed();
                } else {
                    onAddCondition();
                }
                break;

            default:
                break;
        }
        return true;
    }

    private void getCountForItemToBeProcessed() {
        String bodyText = "Enter number of item(s) to add condition for out of " + shipmentItems.size();
        String headerText = "Enter Item Count";
        // The group size is passed as the upper bound of the number the dialog accepts.
        new NumberInputAlertDialogBuilder(this, shipmentItems.size(), headerText, bodyText, numberInputDialogEventListener).create().show();
    }

    private final NumberInputAlertDialogBuilder.NumberInputDialogEventListener numberInputDialogEventListener = new NumberInputAlertDialogBuilder.NumberInputDialogEventListener() {
        @Override
        public void onGetCount(int count) {
            // The chosen count is kept in the field because saveExceptionForAllItems reads it
            // later, after the type and rejection dialogs.
            itemCountToAddConditionFor = count;
            onAddCondition();
        }
    };

    private void onAddCondition() {
        final List<ExceptionType> conditionTypes = stop.getAvailableItemConditionTypes();
        // Condition types offered at this stop are grouped by category into the expandable list of
        // the picker dialog.
        final Map<String, List<ExceptionType>> categoryToExceptionMap = ExceptionType.getCategoriesMap(conditionTypes);
        final ExceptionsAdapterForDialog adapter = new ExceptionsAdapterForDialog(ItemConditionsActivity.this);
        adapter.updateData(categoryToExceptionMap);

        final AlertDialog.Builder builder = new EtrackAlertDialogBuilder(this).setTitle(getString(R.string.select_condition));
        final AlertDialog alertDialog = builder.create();
        final View view = getLayoutInflater().inflate(R.layout.popup_exception_types, null);
        ExpandableListView expandableListView = ((ExpandableListView) view.findViewById(R.id.exception_type_list));
        expandableListView.setAdapter(adapter);
        setOnExceptionClickListener(adapter, alertDialog, expandableListView);
        // A lone category is opened at once, and so is the group of types without a category when
        // the adapter reports one (index 0 or above).
        expandTheGroupIfItIsTheOnlyOne(adapter, expandableListView);
        expandTheGroupIfItDoesNotHaveCategory(adapter, expandableListView);
        // The content view is attached to the already-created dialog before it is shown.
        alertDialog.setView(view);
        alertDialog.show();
    }

    private void expandTheGroupIfItDoesNotHaveCategory(ExceptionsAdapterForDialog adapter, ExpandableListView expandableListView) {
        if (adapter.getGroupIdOfOtherGroup() >= 0) {
            expandableListView.expandGroup(adapter.getGroupIdOfOtherGroup());
        }
    }

    private void expandTheGroupIfItIsTheOnlyOne(ExceptionsAdapterForDialog adapter, ExpandableListView expandableListView) {
        if (adapter.getGroupCount() == 1) {
            expandableListView.expandGroup(0);
        }
    }

    private void setOnExceptionClickListener(final ExceptionsAdapterForDialog adapter, final AlertDialog alertDialog, ExpandableListView expandableListView) {
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The picker closes first; the new transaction is then built from the tapped type
                // for the shown item and stop and passed on for the rejection decision.
                ExceptionType selectedExceptionType = adapter.getChild(groupPosition, childPosition);
                alertDialog.dismiss();
                onConditionSelected(ShipmentItemConditionTransaction.create(selectedExceptionType, shipmentItem, stop));
                return true;
            }
        });
    }

    private void onConditionSelected(final ShipmentItemConditionTransaction itemCondition) {
        isNewItemConditionBeingAddded = true;
        ExceptionType exceptionType = itemCondition.getExceptionType();
        // Three cases. A stop that can't trigger returns never marks the item rejected. A type
        // that still allows delivery asks whether the customer accepts: yes keeps the item, no
        // rejects it. A type that can't be delivered only informs the user, and OK marks the item
        // rejected.
        if (!stop.canTriggerReturns) {
            itemCondition.isItemRejected = false;
            saveCondition(itemCondition);
        } else if (exceptionType.canDeliver) {
            new EtrackAlertDialogBuilder(this).setMessage(getString(R.string.customer_acception_confirmation)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    itemCondition.isItemRejected = false;
                    saveCondition(itemCondition);
                }
            }).
                    setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            itemCondition.isItemRejected = true;
                            saveCondition(itemCondition);
                        }
                    }).
                    show();
        } else {
            new EtrackAlertDialogBuilder(this).setMessage(getString(R.string.item_cannot_delivered_message)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    itemCondition.isItemRejected = true;
                    saveCondition(itemCondition);
                }
            }).show();
        }
    }

    private void saveCondition(final ShipmentItemConditionTransaction itemCondition) {
        // An RA number is asked for only when the item is rejected and the stop requires one;
        // every other case saves directly.
        if (!itemCondition.isItemRejected) {
            actuallyAddException(itemCondition);
        } else if (stop.captureRANumber) {
            getRANumber(itemCondition);
        } else {
            actuallyAddException(itemCondition);
        }
    }

    private void getRANumber(final ShipmentItemConditionTransaction itemCondition) {
        View promptsView = getLayoutInflater().inflate(R.layout.popup_ra_number, null);
        final EditText raNumberInput = (EditText) promptsView
                .findViewById(R.id.ra_number);

        EtrackAlertDialogBuilder builder = new EtrackAlertDialogBuilder(this);
        final AlertDialog dialog = builder.setView(promptsView).setTitle(
                getString(R.string.ra_number_required)).setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string.cancel, null).create();

        // The save button's handler is set once the dialog is shown, so an empty entry gives a
        // toast and leaves the dialog open. Only a non-empty number is stored on the condition,
        // saved and the dialog dismissed.
        builder.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button saveButton = (dialog.getButton(AlertDialog.BUTTON_POSITIVE));
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String RANumber = String.valueOf(raNumberInput.getText());
                        if (RANumber.isEmpty()) {
                            showShortToast(getString(R.string.ra_number_validation_message));
                        } else {
                            itemCondition.RANumber = RANumber;
                            actuallyAddException(itemCondition);
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
        dialog.show();
        // The soft keyboard is opened and focus put on the input so the number can be typed at
        // once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        raNumberInput.requestFocus();
        dialog.show();
    }

    private void actuallyAddException(ShipmentItemConditionTransaction itemCondition) {
        Analytic.setData("Activity", "SaveItemCondition", "ItemConditionsActivity", null);
        LogHelper.logItemCondition(stop.pKey, itemCondition);
        ExceptionType exceptionType = itemCondition.getExceptionType();
        // A type needing location codes saves nothing yet. The condition is parked in
        // selectedItemCondition and saving resumes in onLocationSetsAdded when the location screen
        // returns RESULT_OK.
        if (exceptionType.requiresLocationCodes) {

            selectedItemCondition = itemCondition;
            startActivityForResult(new Intent(getApplicationContext(), LocationSetsActivity.class).putExtra("exceptionTypePKey", exceptionType.pKey), LOCATION_SETS_REQUEST);

        } else {
            // The save happens before the camera opens, so the condition already has an id for
            // captureCameraImage.
            saveExceptionForAllItems(itemCondition);
            if (exceptionType.requiresImage) {
                captureCameraImage(itemCondition);
            } else if (isNewItemConditionBeingAddded && shipmentItems.size() > 1) {
                finish();
            } else {
                adapter.notifyDataSetChanged();
            }

        }
    }

    private List<ShipmentItemConditionTransaction> saveExceptionForAllItems(ShipmentItemConditionTransaction itemCondition) {
        // count starts at 1 because the shown item's own condition counts toward the total. For
        // example, with a group of 3 and a chosen count of 2, one copy goes to the first other
        // item, count becomes 2, and the loop stops at the next item.
        int count = 1;
        List<ShipmentItemConditionTransaction> transactions = new ArrayList<>();
        for (ShipmentItem item : shipmentItems) {
            // The check runs before each item, not only after a copy. A count of 1 stops at the
            // first item before any copy is made. A count equal to the group size copies to every
            // other item.
            if (count >= itemCountToAddConditionFor) {
                break;
            }

            // The shown item is skipped here because its condition is the original, saved after
            // the loop.
            if (!itemCondition.shipmentItemPKey.equals(item.pKey)) {
                ShipmentItemConditionTransaction currentShipmentItemConditionTransaction = ShipmentItemConditionTransaction.copyForItemAndStop(itemCondition, item, stop);
                currentShipmentItemConditionTransaction.save();
                transactions.add(currentShipmentItemConditionTransaction);
                count++;
            }
        }
        // The returned list holds the copies in group order and the original last.
        itemCondition.save();
        transactions.add(itemCondition);
        // Resetting to 0 means a later call copies to nothing until a new count is chosen, since
        // count 1 is already at least 0.
        itemCountToAddConditionFor = 0;
        RouteStore.getInstance().updateItemGroupsForStop(stop);
        return transactions;
    }

    private void captureCameraImage(ShipmentItemConditionTransaction itemConditionTransaction) {
        // The id, timestamp and path are kept in fields because the camera result arrives later in
        // onActivityResult.
        this.selectedExceptionTransactionId = itemConditionTransaction.getId();
        this.imageAddedOn = new Date();
        // The file path is built from the capture time and the item key, and the camera screen is
        // told to write to it.
        this.newImageFilePath = ShipmentItemCondition.getDefaultFilePath(this.imageAddedOn, itemConditionTransaction.shipmentItemPKey);
        Intent cameraIntent = new Intent(getApplicationContext(), CameraImageCapture.class).putExtra("imageFileName", newImageFilePath);
        startActivityForResult(cameraIntent, Constants.RequestCode.Camera_Request);
    }

    @Override
    public void onImageTapped(View view) {
        // Tapping an image acts on an existing condition, so the screen must not finish after the
        // camera or viewer returns.
        isNewItemConditionBeingAddded = false;
        final ImageTag imageTag = (ImageTag) view.getTag(R.string.ModelId);
        // An existing image opens the viewer, which may allow deletion; a missing one starts a
        // capture for that condition's record.
        if (imageTag.hasImage) {
            this.selectedImageTransactionId = imageTag.modelId;
            startActivityForResult(new Intent(getApplicationContext(), ImageViewerActivity.class).putExtra("imageFilePath", imageTag.filePath).putExtra("imageDeleteAllowed", imageTag.canDelete), IMAGE_VIEWER_REQUEST);
        } else {
            captureCameraImage(ShipmentItemConditionTransaction.getById(imageTag.modelId));
        }

    }

    private void onLocationSetsAdded(List<ShipmentItemConditionSet> conditionSets) {
        boolean isFirst = true;
        // The first transaction in the returned list gets the received sets. Each later one gets a
        // fresh copy of every set, so no two transactions are given the same set objects. When
        // copies were made, the first is a copy rather than the original.
        for (ShipmentItemConditionTransaction transaction : saveExceptionForAllItems(selectedItemCondition)) {
            if (isFirst) {
                transaction.saveAll(conditionSets);
            } else {
                List<ShipmentItemConditionSet> copiedConditionSets = new ArrayList<>();
                for (ShipmentItemConditionSet conditionSet : conditionSets) {
                    copiedConditionSets.add(ShipmentItemConditionSet.copy(conditionSet));
                }
                transaction.saveAll(copiedConditionSets);
            }
            isFirst = false;
        }

        adapter.notifyDataSetChanged();
        // The condition is read from selectedItemCondition here, before onActivityResult clears it
        // after this method returns.
        if (selectedItemCondition.getExceptionType().requiresImage) {
            captureCameraImage(selectedItemCondition);
        } else {
            RouteStore.getInstance().updateItemGroupsForStop(stop);
            if (isNewItemConditionBeingAddded && shipmentItems.size() > 1)
                finish();
        }
    }

    public void onDelete(View view) {
        isNewItemConditionBeingAddded = false;
        Analytic.setData("Activity", "DeleteItemConditions", "ItemConditionsActivity", null);
        // The tapped view's tag holds the condition to delete.
        ShipmentItemConditionTransaction selectedShipmentItemConditionTransaction = (ShipmentItemConditionTransaction) view.getTag();

        // Across the whole group, every condition with the same addedOn timestamp as the tapped
        // one is deleted, matched by time rather than by id.
        for (ShipmentItem item : shipmentItems) {
            for (ShipmentItemConditionTransaction transaction : ShipmentItemConditionTransaction.getForItem(item.pKey)) {
                if (transaction.addedOn.equals(selectedShipmentItemConditionTransaction.addedOn))
                    transaction.deleteAll();
            }
        }

        RouteStore.getInstance().updateItemGroupsForStop(stop);
        // The toast names the deleted condition's type description.
        showShortToast(String.format("%s deleted", ExceptionType.getByPKey(selectedShipmentItemConditionTransaction.exceptionTypePKey).description));
        adapter.notifyDataSetChanged();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == IMAGE_VIEWER_REQUEST) {
            // DELETE_IMAGE: the image viewer asked for the image to be deleted
            if (resultCode == Constants.ResultCodes.DELETE_IMAGE) {
                // Images across the group are matched by the addedOn of the image the viewer
                // showed.
                ShipmentItemConditionImageTransaction selectedImageTransaction = ShipmentItemConditionImageTransaction.forId(selectedImageTransactionId);

                for (ShipmentItem item : shipmentItems) {
                    for (ShipmentItemConditionTransaction conditionTransaction : ShipmentItemConditionTransaction.getForItem(item.pKey)) {
                        for (ShipmentItemConditionImageTransaction conditionImageTransaction : conditionTransaction.getImages()) {
                            if (conditionImageTransaction.addedOn.equals(selectedImageTransaction.addedOn)) {
                                final File file = new File(conditionImageTransaction.filePath);
                                // A missing file counts as already deleted. The record is removed
                                // only when the file is absent or its deletion succeeded, so a
                                // file that fails to delete keeps its record.
                                boolean deleteTransaction = file.exists() ? file.delete() : true;
                                if (deleteTransaction)
                                    ShipmentItemConditionImageTransaction.deleteForId(conditionImageTransaction.getId());
                            }
                        }
                    }
                }
            }
            // The selected image id is cleared whatever the viewer's result was.
            this.selectedImageTransactionId = null;
        } else if (requestCode == Constants.RequestCode.Camera_Request) {
            if (resultCode == Activity.RESULT_OK) {
                // Saving runs through SaveImageTransactionHandler with the stored pending-capture
                // values, the group and the adapter for the refresh.
                new SaveImageTransactionHandler(stop, shipmentItems, selectedExceptionTransactionId, newImageFilePath, imageAddedOn, adapter, isNewItemConditionBeingAddded).execute();
                if (isNewItemConditionBeingAddded && shipmentItems.size() > 1)
                    finish();
            }
            // The pending-capture fields are cleared even when the camera was cancelled, so a
            // later result can't reuse them.
            this.selectedExceptionTransactionId = null;
            this.newImageFilePath = null;
            this.imageAddedOn = null;
        } else if (requestCode == LOCATION_SETS_REQUEST) {

            if (resultCode == Activity.RESULT_OK) {
                // The location screen returns its sets as JSON in the LocationSets extra.
                this.onLocationSetsAdded(this.getConditionsSetsFrom(data.getStringExtra("LocationSets")));
            }
            // The parked condition is dropped whatever the result, so a cancelled location screen
            // leaves the condition unsaved.
            this.selectedItemCondition = null;
        }
    }


    private List<ShipmentItemConditionSet> getConditionsSetsFrom(String jsonConditionSets) {
        List<ShipmentItemConditionSet> sets = new ArrayList<>();
        try {
            // The input is an array of arrays of location code keys. For example [[3,5],[7]]
            // becomes two sets: the first holds codes 3 and 5, the second holds code 7.
            JSONArray jsonSets = new JSONArray(jsonConditionSets);
            for (int i = 0; i < jsonSets.length(); i++) {
                JSONArray jsonCodes = jsonSets.getJSONArray(i);

                ShipmentItemConditionSet set = new ShipmentItemConditionSet();

                for (int j = 0; j < jsonCodes.length(); j++)
                    set.addCode(ConditionLocationCode.getByPKey(jsonCodes.getLong(j)));

                sets.add(set);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sets;
    }


}
