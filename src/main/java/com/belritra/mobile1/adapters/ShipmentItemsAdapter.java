/*
 * Drives an Android expandable list in which each group header is a stop group and each child is
 * either an item card or a pallet card. updateData replaces and sorts the groups, and the
 * getGroupView and getChildView methods bind each row from those view models and the Stop looked
 * up by key. Item cards report changes back through the IItemCardListener callbacks. Serial
 * numbers are written with StopItemTransaction and the rows redrawn, while scan and missing
 * changes make the activity reload its data. Pallet menu actions run a StopPalletTransaction and
 * then refreshGroup rebuilds the affected group. Card expansion is kept in itemExpandState, keyed
 * by item pKey, so it survives rebinds and data updates.
 */
package com.belritra.mobile1.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.annimon.stream.Stream;
import com.belritra.mobile1.R;
import com.belritra.mobile1.activities.ETrackApp;
import com.belritra.mobile1.activities.PalletDetailsActivity;
import com.belritra.mobile1.activities.ShipmentItemsActivity;
import com.belritra.mobile1.adapters.model.IShipmentItemViewModel;
import com.belritra.mobile1.adapters.model.ItemGroupViewModel;
import com.belritra.mobile1.adapters.model.ItemViewModel;
import com.belritra.mobile1.adapters.model.PalletViewModel;
import com.belritra.mobile1.adapters.model.ShipmentItemViewModelType;
import com.belritra.mobile1.adapters.viewhelper.CombinedItemCardView;
import com.belritra.mobile1.adapters.viewhelper.IItemCardListener;
import com.belritra.mobile1.adapters.viewhelper.ItemCardConfiguration;
import com.belritra.mobile1.adapters.viewhelper.ItemCardView;
import com.belritra.mobile1.controls.EtrackAlertDialogBuilder;
import com.belritra.mobile1.framework.Analytic;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.ShipmentItemStatus;
import com.belritra.mobile1.model.data.Address;
import com.belritra.mobile1.model.data.ShipmentItem;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.StopItemGroup;
import com.belritra.mobile1.model.data.transactions.StopItemTransaction;
import com.belritra.mobile1.model.data.transactions.StopPalletTransaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShipmentItemsAdapter extends BaseExpandableListAdapter implements IItemCardListener {
    /**
     * Owned by the adapter and changed only in place, so group positions captured by pallet
     * listeners index into this same list.
     */
    private final List<ItemGroupViewModel> groups = new ArrayList<>();
    private final ShipmentItemsActivity activity;
    /**
     * Read once at construction; the header address line is shown only when this is true.
     */
    private boolean isCombinedStop;
    /**
     * Maps an item pKey to whether its card shows the detail view; entries are added as false on
     * first bind and are not cleared by updateData.
     */
    private Map<Long,Boolean> itemExpandState = new HashMap<>();

    public ShipmentItemsAdapter(final ShipmentItemsActivity activity) {
        this.activity = activity;
        this.isCombinedStop =  activity.getStop().isCombinedStop();
    }

    public void updateData(List<ItemGroupViewModel> modelList) {
        // The caller's list object is not kept; its entries are copied in, then sorted before the
        // list is told to redraw, so no view is bound in the unsorted order.
        groups.clear();
        groups.addAll(modelList);
        sortGroupModels();
        notifyDataSetChanged();
    }

    // Pickup groups are sorted by descending sequence number, delivery groups by ascending
    private void sortGroupModels() {
        Collections.sort(groups, new Comparator<ItemGroupViewModel>() {
            @Override
            public int compare(ItemGroupViewModel lhs, ItemGroupViewModel rhs) {
                // Direction is chosen from lhs only; pickup groups with sequence numbers 1, 3, -1
                // end up as 3, 1, -1, and delivery groups with 2, 1 end up as 1, 2.
                return lhs.isPickupStop? rhs.displaySequenceNumber.compareTo(lhs.displaySequenceNumber) : lhs.displaySequenceNumber.compareTo(rhs.displaySequenceNumber);
            }
        });
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(final int groupPosition) {
        return groups.get(groupPosition).getItems().size();
    }

    @Override
    public ItemGroupViewModel getGroup(final int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public IShipmentItemViewModel getChild(final int groupPosition, final int childPosition) {
        return getGroup(groupPosition).getItems().get(childPosition);
    }

    @Override
    public long getGroupId(final int groupPosition) {
        // The group id is the stop key, but hasStableIds returns false, so the list does not rely
        // on these ids across data changes.
        return getGroup(groupPosition).stopPKey;
    }

    @Override
    public long getChildId(final int groupPosition, final int childPosition) {
        // Child ids are just positions, which only holds up because ids are declared unstable.
        return childPosition;
    }

    /**
     * Returns the number of child view types: items and pallets.
     */
    @Override
    public int getChildTypeCount() {
        // Must match the range of values getChildType returns (0 and 1), because the list recycles
        // a convertView only into a child of the same type.
        return 2;
    }

    /**
     * Returns 0 for an item child and 1 for a pallet child.
     */
    @Override
    public int getChildType(final int groupPosition, final int childPosition) {
        // Any type other than Item counts as a pallet, and getChildView casts to PalletViewModel
        // on that basis.
        return groups.get(groupPosition).getItems().get(childPosition).getType() == ShipmentItemViewModelType.Item ? 0 : 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            // Inflated without a parent; a recycled header is reused as is and fully rebound
            // below.
            convertView = layoutInflater.inflate(R.layout.group_header_text, null);
        }

        // The Stop is looked up on every bind from the group's key, and both header helpers expect
        // a non-null result.
        Stop stop = Stop.getByPKey(groups.get(groupPosition).stopPKey);
        setHeaderForTitle(groupPosition, convertView, stop);
        setHeaderForAddress(convertView, stop);

        return convertView;
    }

    private void setHeaderForAddress(View convertView, Stop stop) {
        TextView address = (TextView) convertView.findViewById(R.id.headerStopAddress);
        address.setVisibility(View.GONE);
        if(stop.isPickup()) {
            // Only pickup stops get the consignee line; a null consignee leaves the address view
            // hidden.
            Address otherAddress = stop.getShipment().getUltimateConsignee();

            if(otherAddress == null) {
                return;
            }

            // The address is hidden on every bind and only shown here, so a recycled header does
            // not keep an address from an earlier group.
            if(isCombinedStop) {
                address.setVisibility(View.VISIBLE);
                address.setText(String.format(Utility.getResourceString(R.string.address_format), otherAddress.name, otherAddress.getFormattedAddress()));
            }
        }
    }

    private void setHeaderForTitle(int groupPosition, View convertView, Stop stop) {
        final String headerTitle = groups.get(groupPosition).shipmentNumber;
        final Integer displaySequenceNumber = groups.get(groupPosition).displaySequenceNumber;

        final TextView lblListHeader = (TextView)convertView.findViewById(R.id.header);

        if (stop.isPickup()) {
            // A pickup group with sequence number -1 gets the no-stop format with only the
            // shipment number; any other number gets the format with both the sequence number and
            // the shipment number.
            lblListHeader.setText(displaySequenceNumber == -1 ? String.format(Utility.getResourceString(R.string.shipment_items_group_header_no_stop), headerTitle) :
                                                                String.format(Utility.getResourceString(R.string.shipment_items_group_header), displaySequenceNumber, headerTitle));
        } else {
            // Delivery headers always use the sequence format, even for -1.
            lblListHeader.setText(String.format(Utility.getResourceString(R.string.delivery_shipment_items_group_header), displaySequenceNumber, headerTitle));
        }
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, final View convertView, final ViewGroup parent) {
        ItemGroupViewModel groupViewModel = groups.get(groupPosition);
        IShipmentItemViewModel item = groupViewModel.getItems().get(childPosition);

        if (getChildType(groupPosition, childPosition) == 0) {
            // Registers a default false entry first, so the itemExpandState.get in getItemView
            // finds a value for this pKey rather than null.
            setItemExpandState((ItemViewModel) item);
            return getItemView(convertView, parent, (ItemViewModel) item, groupViewModel);
        } else {
            return getPalletView(convertView, parent, (PalletViewModel) item, groupPosition);
        }
    }

    @Override
    public boolean isChildSelectable(final int groupPosition, final int childPosition) {
        return false;
    }

    private View getItemView(View convertView, ViewGroup parent, ItemViewModel item, ItemGroupViewModel groupViewModel){
        // A count of exactly 1 uses the single item card, and any other count uses the combined
        // card. A new card helper is made per bind with this adapter as its listener.
        if(item.itemCount == 1){
            return new ItemCardView(this).getView(convertView, parent, new ItemCardConfiguration(item, false, groupViewModel.getOpenPallets(), itemExpandState.get(item.pKey)));
        }else{
            return new CombinedItemCardView(this).getView(convertView, parent, new ItemCardConfiguration(item, false, groupViewModel.getOpenPallets(),itemExpandState.get(item.pKey)));
        }
    }

    private void itemScanStatusChanged(ShipmentItem shipmentItem, ItemViewModel item, Stop stop){
        // Scan and missing changes update the view model and then make the whole activity reload,
        // while serial number and dimension changes below only redraw the existing rows.
        item.setScanFields(shipmentItem, stop, stop.hasArrived());
        activity.reloadData();
    }

    private void itemMissingStatusChanged(ShipmentItem shipmentItem, ItemViewModel item, Stop stop){
        item.setMissingStatus(shipmentItem, stop);
        activity.reloadData();
    }

    private void serialNumberUpdated(ShipmentItem shipmentItem, ItemViewModel item, Stop stop){
        item.updateSerialNumber(shipmentItem , stop);
        notifyDataSetChanged();
    }

    private void itemDimensionsUpdated(ShipmentItem shipmentItem, ItemViewModel item, Stop stop){
        item.updateDimensions(shipmentItem, stop);
        notifyDataSetChanged();
    }

    /**
     * Sorts the children inside each group without touching group order, then redraws.
     */
    private void reorderItems() {
        for (ItemGroupViewModel group : groups) {
            group.sortItems();
        }
        notifyDataSetChanged();
    }

    /**
     * One listener is made per pallet bind. Its groupPosition is the position at bind time, and
     * refreshGroup later uses it to index groups.
     */
    private class PalletClickListener implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

        private final PalletViewModel item;
        private final int groupPosition;
        private final View actionsButton;

        public PalletClickListener(PalletViewModel item, int groupPosition, View actionsButton) {
            this.item = item;
            this.groupPosition = groupPosition;
            this.actionsButton = actionsButton;
        }

        @Override
        public void onClick(View v) {
            // The menu is rebuilt on every click. Details is always offered, and each other action
            // appears only when its flag on the pallet view model is set.
            PopupMenu popup = new PopupMenu(activity, actionsButton);
            popup.setOnMenuItemClickListener(this);
            Menu menu = popup.getMenu();
            menu.add(Menu.NONE, R.id.pallet_card_menu_pallet_details, Menu.NONE, R.string.pallet_card_menu_pallet_details);
            if(item.canSealPallet) {
                menu.add(Menu.NONE, R.id.pallet_card_menu_pallet_seal, Menu.NONE, R.string.pallet_card_menu_pallet_seal);
            }
            if(item.canUnSealPallet) {
                menu.add(Menu.NONE, R.id.pallet_card_menu_pallet_unseal, Menu.NONE, R.string.pallet_card_menu_pallet_unseal);
            }
            if(item.canDeletePallet) {
               menu.add(Menu.NONE, R.id.pallet_card_menu_pallet_delete, Menu.NONE, R.string.pallet_card_menu_pallet_delete);
            }
            if(item.canUnpackPallet) {
                menu.add(Menu.NONE, R.id.pallet_card_menu_pallet_unpack, Menu.NONE, R.string.pallet_card_menu_pallet_unpack);
            }
            popup.show();
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.pallet_card_menu_pallet_details:
                    navigateToPalletDetails(item.palletId, item.stopPKey);
                    break;
                case R.id.pallet_card_menu_pallet_delete:
                    deletePallet(item, groupPosition);
                    break;
                case R.id.pallet_card_menu_pallet_seal:
                    sealPallet(item, groupPosition);
                    break;
                case R.id.pallet_card_menu_pallet_unseal:
                    unsealPallet(item, groupPosition);
                    break;
                case R.id.pallet_card_menu_pallet_unpack:
                    unpackPallet(item, groupPosition);
                    break;
            }
        return false;
        }
    }

    private void setPalletCornerIndicator(ShipmentItemStatus scanStatus, LinearLayout statusIndicatorLayout) {
        // Only the Scanned status shows the corner badge. Every other status hides it, which also
        // clears a badge left on a recycled view.
        if(scanStatus == ShipmentItemStatus.Scanned) {
            statusIndicatorLayout.setVisibility(View.VISIBLE);
            statusIndicatorLayout.setBackground(ContextCompat.getDrawable(ETrackApp.getApp(), R.drawable.green_status_background));
            TextView itemStatus = (TextView) statusIndicatorLayout.findViewById(R.id.item_status);
            itemStatus.setText(R.string.Scanned);
        } else {
            statusIndicatorLayout.setVisibility(View.GONE);
        }
    }

    private void navigateToPalletDetails(String palletId, Long stopPKey) {
        final Intent intent = new Intent(activity, PalletDetailsActivity.class).putExtra("PalletId", palletId).putExtra("stopPKey", stopPKey);
        activity.startActivity(intent);
    }

    private void setSealedStatus(PalletViewModel item, View convertView) {
        TextView palletStatusText = (TextView) convertView.findViewById(R.id.pallet_status);
        // A sealed pallet shows a dark gray closed lock, and an unsealed one shows a red open
        // lock.
        if(item.isSealed()) {
            setPalletStatusView(palletStatusText, R.string.pallet_card_sealed_pallet, R.drawable.ic_lock, R.color.xpo_dark_gray);
        } else {
            setPalletStatusView(palletStatusText, R.string.pallet_card_unsealed_pallet, R.drawable.ic_lock_open, R.color.xpo_red);
        }
    }

    private void setPalletStatusView(TextView palletStatusText, int textResourceId, int drawableResourceId, int textColorResourceId) {
        palletStatusText.setTextColor(activity.getResources().getColor(textColorResourceId));
        palletStatusText.setText(textResourceId);
        // The third argument places the lock icon at the right of the text, and the zeros leave
        // the other sides empty.
        palletStatusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableResourceId, 0);
    }

    private View getPalletView(View view, ViewGroup parent, final PalletViewModel item, int groupPosition) {
        if (view == null) {
            // A view is reused only from another pallet child because of the child types, and
            // inflating with attachToRoot false keeps the parent's layout params without adding
            // the view.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_pallet, parent, false);
        }
        // Item Pallet ID
        TextView barcode = (TextView) view.findViewById(R.id.palletId);
        barcode.setText(item.palletId);

        // Item Description
        TextView description = (TextView) view.findViewById(R.id.item_description);
        description.setText(item.description);

        // Item Count
        TextView itemCount = (TextView) view.findViewById(R.id.item_count);
        itemCount.setText(String.valueOf(item.itemCount));

        // Status indicator
        LinearLayout statusIndicatorLayout = (LinearLayout) view.findViewById(R.id.item_status_container);
        setPalletCornerIndicator(item.scanStatus, statusIndicatorLayout);

        setSealedStatus(item, view);

        // The listener is replaced on every bind, so a recycled card never acts on the pallet it
        // showed before.
        view.findViewById(R.id.actionsButton).setOnClickListener(new PalletClickListener(item, groupPosition, view.findViewById(R.id.actionsButton)));

        return view;
    }

    @Override
    public Activity getContext() {
        return activity;
    }

    @Override
    public void onItemScanStatusChanged(ShipmentItem shipmentItem, ItemViewModel item, Stop stop) {
        itemScanStatusChanged(shipmentItem, item, stop);
    }

    @Override
    public void onItemDimensionsUpdated(ShipmentItem shipmentItem, ItemViewModel item, Stop stop) {
        itemDimensionsUpdated(shipmentItem, item, stop);
    }

    @Override
    public void onCardStateUpdated(long pKey, boolean shouldShowDetailView) {
        itemExpandState.remove(pKey);
        // Stores the card's new expand state, and the redraw rebinds the card with it.
        itemExpandState.put(pKey, shouldShowDetailView);
        notifyDataSetChanged();
    }

    @Override
    public void onItemAddedInPallet(String palletId, long stopPkey) {
        // The plural is resolved for a count of 1, and the toast is followed by opening that
        // pallet's details.
        final String text = Utility.getResourcePluralString(R.plurals.x_items_added_to_pallet, 1);
        activity.showShortToast(text);
        navigateToPalletDetails(palletId, stopPkey);
    }

    @Override
    public void onItemRemovedFromPallet() {
    }

    @Override
    public void onItemMissingStatusChanged(ShipmentItem shipmentItem, ItemViewModel item, Stop stop) {
        itemMissingStatusChanged(shipmentItem, item, stop);
    }

    public void setItemExpandState(ItemViewModel item) {
        // Only fills in a default, so an expand state the user already chose is kept across
        // rebinds.
        if (!itemExpandState.containsKey(item.pKey)){
            itemExpandState.put(item.pKey, false);
        }
    }

    @Override
    public void onSerialNumberUpdated(Long pKey, ItemViewModel item, Long stopPKey, String serialNumber) {
        setBarcodeScannedSerialNumber(stopPKey, pKey, serialNumber, item);
    }

    private void setBarcodeScannedSerialNumber(Long stopPKey, Long pKey, String serialNumber, ItemViewModel item){
        Stop stop = Stop.getByPKey(stopPKey);
        // On a stop that combines items, an item that is not in a pallet there shares its serial
        // number with every shipment item that has the same unique key for this stop. A combined
        // card of 3 items therefore issues 3 updates, and otherwise only this item is updated. The
        // serial number is trimmed in both cases.
        if(stop.canCombineItems() && !(ShipmentItem.getByPKey(pKey).isInPallet(stop.pKey)) ) {
            List<ShipmentItem> shipmentItemsForGroup = StopItemGroup.getShipmentItemsForGroup(stop, ShipmentItem.getByPKey(pKey).getUniqueKeyForItem(stop));
            for (final ShipmentItem itemForGroup : shipmentItemsForGroup) {
                StopItemTransaction.updateItemSerialNumber(stopPKey, itemForGroup.pKey, serialNumber.trim());
            }
        } else {
            StopItemTransaction.updateItemSerialNumber(stopPKey, pKey, serialNumber.trim());
        }

        ItemViewModel tempItem = item;
        // With no view model passed in, the group is found by stopPKey and the item by pKey among
        // its ItemViewModels; both findFirst().get() calls need a match to exist.
        if(tempItem == null) {
           // Look up the item's view model in the matching stop group
           tempItem = (ItemViewModel) Stream.of(Stream.of(groups).filter(g -> g.stopPKey == stopPKey).findFirst().get().items).filter(model -> model instanceof ItemViewModel && ((ItemViewModel) model).pKey == pKey).findFirst().get();
        }

        // Re-read after the transactions, so the view model picks up the serial number just
        // stored.
        ShipmentItem shipmentItem = ShipmentItem.getByPKey(pKey);
        serialNumberUpdated(shipmentItem, tempItem, stop);
    }

    private void deletePallet(final PalletViewModel palletViewModel, final int groupPosition) {
        // The pallet is deleted only on Yes; No just dismisses the dialog.
        new EtrackAlertDialogBuilder(activity)
        .setMessage(activity.getString(R.string.pallet_delete_confirmation, palletViewModel.palletId))
        .setNegativeButton(activity.getString(R.string.no), null)
        .setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                actuallyDeletePallet(palletViewModel, groupPosition);
            }
        }).show();
    }

    private void actuallyDeletePallet(final PalletViewModel palletViewModel, final int groupPosition) {
        // Only the group the pallet belonged to is rebuilt afterwards, not the whole list.
        StopPalletTransaction.deletePalletAtStop(palletViewModel.palletId, palletViewModel.stopPKey);
        refreshGroup(groupPosition);
    }

    private void refreshGroup(int groupPosition){
        // Re-fetches the Stop and has that one group refresh itself from it before redrawing;
        // groupPosition must still point at the same group.
        ItemGroupViewModel itemGroupViewModel = groups.get(groupPosition);
        Stop stop = Stop.getByPKey(itemGroupViewModel.stopPKey);
        itemGroupViewModel.refresh(stop);
        notifyDataSetChanged();
    }

    private void sealPallet(PalletViewModel palletViewModel, int groupPosition) {
        Stop stop = Stop.getByPKey(palletViewModel.stopPKey);
        // Sealing is refused while this pallet has item conditions without images at the stop. An
        // analytics event is logged, a dialog is shown, and nothing is changed.
        if(stop.hasItemConditionsWithMissingImageFor(palletViewModel.palletId)) {
            Analytic.setData("Activity", "FailureSealPallet", "PalletDetailsActivity", null);
            new EtrackAlertDialogBuilder(activity)
                .setTitle(R.string.cannot_seal_pallet)
                .setMessage(R.string.item_conditions_with_missing_images)
                .setPositiveButton(R.string.ok, null)
                .show();
        } else {
            StopPalletTransaction.sealPalletAtStop(palletViewModel.palletId, stop);
            activity.showShortToast(String.format(activity.getString(R.string.pallet_sealed_message), palletViewModel.palletId));
            refreshGroup(groupPosition);
        }
    }

    private void unsealPallet(PalletViewModel palletViewModel, int groupPosition) {
        // Unlike sealing, unsealing has no precondition and runs straight away.
        StopPalletTransaction.unSealPalletAtStop(palletViewModel.palletId, palletViewModel.stopPKey);
        activity.showShortToast(String.format(activity.getString(R.string.pallet_unsealed_message), palletViewModel.palletId));
        refreshGroup(groupPosition);
    }

    private void unpackPallet(final PalletViewModel palletViewModel, final int groupPosition) {
        new EtrackAlertDialogBuilder(activity)
        .setMessage(activity.getString(R.string.pallet_unpack_confirmation, palletViewModel.palletId))
        .setNegativeButton(activity.getString(R.string.no), null)
        .setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                actuallyUnpackPallet(palletViewModel, groupPosition);
            }
        }).show();
    }

    private void actuallyUnpackPallet(final PalletViewModel palletViewModel, final int groupPosition) {
        Stop stop = Stop.getByPKey(palletViewModel.stopPKey);
        StopPalletTransaction.unpackPallet(palletViewModel.palletId, stop);
        activity.showShortToast(String.format(activity.getString(R.string.pallet_unpacked_message), palletViewModel.palletId));
        refreshGroup(groupPosition);
        // Unpacking is the only pallet action that also asks the activity to refresh its scanned
        // item count.
        activity.refreshScanItemCount();
    }
}
