/*
 * Shows a stop's items so the user can add them to, or remove them from, one pallet, and applies
 * the change from a contextual action bar. The stop, the pallet id and the mode come from the
 * intent. getItems builds the list: eligible items in add mode, or items already on the pallet in
 * remove mode. When the stop can combine items, rows are grouped by each item's unique key, so one
 * row stands for every item sharing that key. Checking rows starts a multi-choice action mode. Its
 * menu action maps the checked positions to item pKeys and adds or removes those items, expanding
 * each one to its whole group when combining. It then refreshes the stop's item groups in
 * RouteStore and closes the screen.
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
import android.widget.TextView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.ModifyPalletAdapter;
import com.belritra.mobile1.adapters.model.MiniItemViewModel;
import com.belritra.mobile1.framework.Analytic;
import com.belritra.mobile1.framework.RouteStore;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.ModifyPalletAction;
import com.belritra.mobile1.model.data.ShipmentItem;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.StopItemGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModifyPalletActivity extends BaseActivity {

    /**
     * Pallet being edited, taken from the "PalletId" extra and passed to every add, remove and
     * lookup call on the stop.
     */
    private String palletId;
    /**
     * Decides the list contents, titles and which operation modifyPalletItems applies.
     */
    private ModifyPalletAction modifyPalletAction;
    private ModifyPalletAdapter adapter;
    private ListView palletItemsListView;
    private Stop stop;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_pallet);

        Intent intent = getIntent();

        // -1 is passed when the extra is absent; the stop is then used without a null check
        // throughout.
        stop = Stop.getByPKey(intent.getLongExtra("stopPKey", -1));
        palletId =  intent.getStringExtra("PalletId");

        // The "ModifyPalletAction" extra is a boolean: true selects remove mode, and false or
        // absent selects add mode.
        boolean removePallet = intent.getBooleanExtra("ModifyPalletAction", false);
        modifyPalletAction = removePallet ? ModifyPalletAction.RemoveItem : ModifyPalletAction.AddItem;

        palletItemsListView = (ListView) findViewById(R.id.modify_pallet_item_list);

        Analytic.sendScreenView("ModifyPalletActivity");
        setupUI();
    }

    private void setupUI(){
        // The title must be set after modifyPalletAction is known, which is why setupUI runs last
        // in onCreate.
        setTitle(addItems()?R.string.title_activity_modify_pallet_add_items:R.string.title_activity_modify_pallet_remove_items);
        TextView headerText = (TextView)findViewById(R.id.headerText);
        headerText.setText(String.format(getString(R.string.modify_pallet_title), palletId));
        setAdapter();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        super.onOptionsItemSelected(item);

        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    private void setAdapter() {
        // The third argument is true in remove mode.
        adapter = new ModifyPalletAdapter(this, getItems(), !addItems());
        palletItemsListView.setAdapter(adapter);
        // With MULTIPLE_MODAL, checking a row starts the action mode handled by the
        // MultiChoiceModeListener below.
        palletItemsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        palletItemsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                palletItemsListView.setItemChecked(position, true);
                Object o = palletItemsListView.getItemAtPosition(position);
                int itemCount = palletItemsListView.getCheckedItemCount();
                showShortToast(String.valueOf(itemCount));
            }
        });

        palletItemsListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Object o = palletItemsListView.getItemAtPosition(position);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
        palletItemsListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
                           @Override
                           public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                                 long id, boolean checked) {
                               // The action mode title shows the current checked count, e.g. 3
                               // after checking three rows.
                               final int checkedCount = palletItemsListView.getCheckedItemCount();

                               mode.setTitle(String.format(getString(R.string.modify_pallet_context_menu_title), checkedCount));
                               // The status bar takes the action colour while the mode is active
                               // and is reset in onDestroyActionMode.
                               Utility.setStatusBarActionColor(getWindow(), ETrackApp.getApp().getBaseContext());
                           }

                           @Override
                           public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                               MenuInflater inflater = mode.getMenuInflater();
                               inflater.inflate(R.menu.modify_pallet_menu, menu);

                               MenuItem item = menu.findItem(R.id.modify_pallet);
                               // The single action's label follows the mode, so one menu serves
                               // both add and remove.
                               item.setTitle(getString(addItems() ? R.string.modify_pallet_action_item_add : R.string.modify_pallet_action_item_remove));
                               return true;
                           }

                           @Override
                           public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                               // Returning false means the menu needs no change after it is
                               // created.
                               return false;
                           }

                           @Override
                           public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {

                               boolean res = false;
                               switch (menuItem.getItemId()) {
                                   case R.id.modify_pallet:
                                       // The changes are applied first, then the action mode and
                                       // the activity are closed; only this item reports true.
                                       modifyPalletItems();
                                       actionMode.finish();
                                       finish();
                                       res = true;
                                       break;
                                   default:
                                       break;
                               }
                               return res;
                           }

                           @Override
                           public void onDestroyActionMode(ActionMode mode) {
                               Utility.setStatusBarDefaultColor(getWindow(), ETrackApp.getApp().getBaseContext());
                           }
                       }
        );

        // Tapping a row only sets it checked and never unchecks it; in MULTIPLE_MODAL this also
        // opens the action mode.
        palletItemsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
               {
                   @Override
                   public void onItemClick(AdapterView<?> parent, View view, int
                           position, long id) {
                       palletItemsListView.setItemChecked(position, true);
                   }
               }
        );
    }

    private void modifyPalletItems()
    {
        // The array can hold false entries for rows that were unchecked, hence the valueAt test
        // below.
        SparseBooleanArray selectedItems = palletItemsListView.getCheckedItemPositions();

        List<Long> itemPKeys = new ArrayList<>();

        for (int i = 0; i < selectedItems.size(); i++)
        {
            if (selectedItems.valueAt(i))
            {
                // keyAt(i) is the list position, which indexes the adapter's MiniItemViewModel
                // list.
                MiniItemViewModel selectedItem = adapter.getItem(selectedItems.keyAt(i));
                itemPKeys.add(selectedItem.itemPKey);
            }
        }

        if( addItems() )
            addItemsToPallet(itemPKeys);

        else
            removeItemsFromPallet(itemPKeys);

        // Recomputes the stop's item groups after the change so the store reflects the new pallet
        // contents.
        RouteStore.getInstance().updateItemGroupsForStop(stop);
    }

    private void removeItemsFromPallet(List<Long> itemPKeys) {
        // Without combining, exactly the selected items are removed.
        if (!stop.canCombineItems()) {
            stop.removeItemsFromPallet(itemPKeys);
        }
        else {
            // With combining, each selected row stands for a group: every pallet item with the
            // same unique key is removed, e.g. a row showing count 3 removes all three items.
            for (Long itemPKey : itemPKeys) {
                List<Long> itemPkeysToRemoveFromPallet = new ArrayList<>();
                String uniqueKeyForItem = ShipmentItem.getByPKey(itemPKey).getUniqueKeyForItem(stop);
                List<ShipmentItem> itemsInPallet = stop.getItemsInPallet(palletId);

                for (ShipmentItem shipmentItem : itemsInPallet) {
                    if (shipmentItem.getUniqueKeyForItem(stop).equals(uniqueKeyForItem))
                        itemPkeysToRemoveFromPallet.add(shipmentItem.pKey);
                }

                stop.removeItemsFromPallet(itemPkeysToRemoveFromPallet);
            }
            Analytic.setData("Activity", "ItemRemovedFromPallet", "ModifyPalletActivity", null);
            // The toast counts selected rows (groups), not the individual items removed.
            showShortToast(Utility.getResourcePluralString(R.plurals.x_items_removed_from_pallet, itemPKeys.size()));
        }
    }

    private void addItemsToPallet(List<Long> itemPKeys) {
        if (!stop.canCombineItems()) {
            // Without combining, exactly the selected items are added under palletId.
            stop.addItemsToPallet(itemPKeys, palletId);
        }

        else {
            for (Long itemPKey : itemPKeys) {
                // Each selected item is expanded to every item at the stop sharing its unique key,
                // and the whole group is added to the pallet.
                String uniqueKeyForItem = ShipmentItem.getByPKey(itemPKey).getUniqueKeyForItem(stop);
                List<ShipmentItem> shipmentItemsForGroup = StopItemGroup.getShipmentItemsForGroup(stop, uniqueKeyForItem);
                List<Long> shipmentItemsPKeyForGroup = Stream.of(shipmentItemsForGroup).map(shipmentItem -> shipmentItem.pKey).collect(Collectors.toList());
                stop.addItemsToPallet(shipmentItemsPKeyForGroup, palletId);
                Analytic.setData("Activity", "ItemAddedToPallet", "ModifyPalletActivity", null);
                showShortToast(Utility.getResourcePluralString(R.plurals.x_items_added_to_pallet, itemPKeys.size()));
            }
        }
    }

    private List<MiniItemViewModel> getItems() {
        // Without combining, add mode lists stop.getEligibleItemsForPallet(), and remove mode
        // lists the items on this pallet.
        if (!stop.canCombineItems())
            return MiniItemViewModel.mapFrom(stop, addItems() ? stop.getEligibleItemsForPallet() : stop.getItemsInPallet(palletId));
        else{
            List<MiniItemViewModel> modifiedPalletItems;
            List<ShipmentItem> modifiedAddPalletItems = new ArrayList<>();
            if(addItems()){
                // In add mode with combining, each group appears once, and only if its
                // representative item is eligible for a pallet.
                List<ShipmentItem> shipmentItemGroups = StopItemGroup.getShipmentItemGroupsForStop(stop);
                for (ShipmentItem shipmentItem : shipmentItemGroups) {
                    if (shipmentItem.isEligibleToAddToPallet(stop)) {
                        modifiedAddPalletItems.add(shipmentItem);
                    }
                }
                modifiedPalletItems = MiniItemViewModel.mapFrom(stop, modifiedAddPalletItems);
            }
            else{
                // Show one entry per unique key, counting how many pallet items share it
                List<ShipmentItem> itemsInPallet = stop.getItemsInPallet(palletId);
                // Maps each unique key to the number of pallet items sharing it; the first item
                // seen for a key becomes that group's row. Example: keys A, B, A give {A:2, B:1}
                // and rows for the first A item and the B item.
                Map<String,Integer> uniqueKeysAlreadyAdded = new HashMap<>();
                for (ShipmentItem shipmentItem : itemsInPallet) {
                    String currentUniqueKey = shipmentItem.getUniqueKeyForItem(stop);
                    if(uniqueKeysAlreadyAdded.keySet().contains(currentUniqueKey)){
                        Integer count = uniqueKeysAlreadyAdded.get(currentUniqueKey);
                        count++;
                        uniqueKeysAlreadyAdded.put(currentUniqueKey,count);
                    }
                    else{
                        uniqueKeysAlreadyAdded.put(currentUniqueKey,1);
                        modifiedAddPalletItems.add(shipmentItem);
                    }
                }
                modifiedPalletItems = MiniItemViewModel.mapFrom(stop,modifiedAddPalletItems);
                // Each row's item is looked up again to find its key, and the group count is
                // copied into itemCount for display.
                for (MiniItemViewModel miniItemViewModel : modifiedPalletItems) {
                    String uniqueKeyForItem = ShipmentItem.getByPKey(miniItemViewModel.itemPKey).getUniqueKeyForItem(stop);
                    miniItemViewModel.itemCount =  uniqueKeysAlreadyAdded.get(uniqueKeyForItem);
                }
            }
            return modifiedPalletItems;
        }
    }

    private boolean addItems()
    {
        return modifyPalletAction == ModifyPalletAction.AddItem;
    }

}
