/*
 * Lists the items on one pallet of a stop as item cards and reacts to card events. updateItems
 * rebuilds the sorted view models from the stop and decides whether the pallet can be edited; the
 * constructor calls it so the list exists before the first getCount. Each card's expanded or
 * collapsed state is kept by item key across rebuilds. Removing an item from the pallet reloads
 * the list and tells the user.
 */
package com.belritra.mobile1.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belritra.mobile1.R;
import com.belritra.mobile1.activities.BaseActivity;
import com.belritra.mobile1.adapters.model.ItemViewModel;
import com.belritra.mobile1.adapters.viewhelper.IItemCardListener;
import com.belritra.mobile1.adapters.viewhelper.ItemCardConfiguration;
import com.belritra.mobile1.adapters.viewhelper.ItemCardView;
import com.belritra.mobile1.framework.RouteStore;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.data.ShipmentItem;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.transactions.StopPalletTransaction;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PalletDetailsAdapter extends BaseAdapter implements IItemCardListener {
    private final Stop stop;
    private final String palletId;

    private List<ItemViewModel> items;
    /**
     * Maps each item's pKey to whether its card shows the detail view; entries outlive
     * updateItems, so a card keeps its state after a reload.
     */
    private Map<Long, Boolean> itemExpandState = new HashMap<>();

    private BaseActivity activity;
    private boolean canEditPallet;

    public PalletDetailsAdapter(BaseActivity activity, Stop stop, String palletId) {
        this.activity = activity;
        this.stop = stop;
        this.palletId = palletId;

        updateItems();
    }

    public void updateItems() {
        // Item groups for the stop are refreshed first, since the view models are built from the
        // stop.
        RouteStore.getInstance().updateItemGroupsForStop(stop);
        items = ItemViewModel.convertAll(stop, stop.getItemsInPallet(palletId));
        Collections.sort(items);

        StopPalletTransaction stopPalletTransaction = StopPalletTransaction.getFor(stop.pKey, palletId);
        // Editing is allowed only while a pallet transaction exists for this stop and pallet and
        // is open.
        canEditPallet = stopPalletTransaction != null && stopPalletTransaction.isOpen();

        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ItemViewModel getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // Makes sure the item has an entry, defaulting to collapsed, before the state is read for
        // the card configuration.
        setItemExpandState(items.get(position));

        return new ItemCardView(this).getView(view, viewGroup,
                new ItemCardConfiguration(items.get(position), canEditPallet, null, itemExpandState.get(items.get(position).pKey)));
    }

    @Override
    public void onItemScanStatusChanged(ShipmentItem shipmentItem, ItemViewModel itemViewModel, Stop stop) {

    }

    @Override
    public void onItemMissingStatusChanged(ShipmentItem shipmentItem, ItemViewModel itemViewModel, Stop stop) {

    }

    @Override
    public void onItemAddedInPallet(String palletId, long stopPKey) {

    }

    @Override
    public void onItemRemovedFromPallet() {
        updateItems();
        // The toast uses the plural string for a count of one item, and the options menu is
        // rebuilt so it reflects the reloaded pallet.
        activity.showShortToast(Utility.getResourcePluralString(R.plurals.x_items_removed_from_pallet, 1));
        activity.invalidateOptionsMenu();
    }

    @Override
    public void onCardStateUpdated(long pKey, boolean shouldShowDetailView) {
        itemExpandState.remove(pKey);
        itemExpandState.put(pKey, shouldShowDetailView);
        this.notifyDataSetChanged();
    }

    @Override
    public void onItemDimensionsUpdated(ShipmentItem shipmentItem, ItemViewModel itemViewModel, Stop stop) {
    }

    @Override
    public void onSerialNumberUpdated(Long shipmentItemKey, ItemViewModel itemViewModel, Long stopPKey, String barcode) {

    }

    @Override
    public Activity getContext() {
        return activity;
    }

    public void setItemExpandState(ItemViewModel itemViewModel) {
        if (!itemExpandState.containsKey(itemViewModel.pKey))
            itemExpandState.put(itemViewModel.pKey, false);
    }
}
