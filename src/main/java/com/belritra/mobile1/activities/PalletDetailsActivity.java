/*
 * Shows the items of one pallet at one stop, identified by the stopPKey and PalletId intent
 * extras. It offers pallet actions in the menu. onPrepareOptionsMenu decides which actions are
 * visible from the pallet's transaction state, its scan state and whether the stop has arrived.
 * Each action goes through StopPalletTransaction, usually after a confirmation dialog. Most
 * actions then leave the screen, while unsealing stays and refreshes the list. Add and remove are
 * handed to ModifyPalletActivity, and onResume refreshes the adapter and menu when the user comes
 * back.
 */
package com.belritra.mobile1.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.PalletDetailsAdapter;
import com.belritra.mobile1.controls.EtrackAlertDialogBuilder;
import com.belritra.mobile1.framework.Analytic;
import com.belritra.mobile1.model.ModifyPalletAction;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.transactions.StopItemTransaction;
import com.belritra.mobile1.model.data.transactions.StopPalletScanTransaction;
import com.belritra.mobile1.model.data.transactions.StopPalletTransaction;

public class PalletDetailsActivity extends BaseActivity {

    String palletId;
    Stop stop;
    PalletDetailsAdapter adapter;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_pallet_details);

        final Intent intent = getIntent();
        // A missing stopPKey extra becomes -1 before the lookup; onPrepareOptionsMenu guards
        // against a null stop, but the pallet actions below use stop directly.
        stop = Stop.getByPKey(intent.getLongExtra("stopPKey", -1));
        palletId = intent.getStringExtra("PalletId");


        ListView palletItemsListView = (ListView) findViewById(R.id.pallet_items_list);
        palletItemsListView.setEmptyView(findViewById(R.id.no_items));

        ((TextView)findViewById(R.id.headerText)).setText(String.format(this.getString(R.string.pallet_items_title), palletId));
        ((TextView)findViewById(R.id.no_items)).setText(String.format(this.getString(R.string.empty_pallet_list_message)));


        adapter = new PalletDetailsAdapter(this, stop, palletId);
        palletItemsListView.setAdapter(adapter);
        Analytic.sendScreenView("PalletDetailsActivity");
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.pallet_menu, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Re-evaluated whenever the menu is invalidated. Without a transaction, only unpack can be
     * shown, and only for a scanned pallet at an arrived stop. With a transaction, the rules
     * depend on its state. For example, an open pallet with no items in it shows add (if the stop
     * allows it) and delete, but not remove or seal. A sealed pallet at an arrived stop shows only
     * unseal. If stop is null, every item keeps the visibility set in the menu resource.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        if (stop != null) {
            StopPalletTransaction stopPalletTransaction = StopPalletTransaction.getFor(stop.pKey, palletId);
            boolean itemUnPackedOrUnSealednOrDeleted = StopPalletScanTransaction.isScanned(this.stop.pKey, palletId);
            boolean hasArrived = stop.hasArrived();
            if (stopPalletTransaction == null) {
                menu.findItem(R.id.pallet_menu_add_item).setVisible(false);
                menu.findItem(R.id.pallet_menu_remove_item).setVisible(false);
                menu.findItem(R.id.pallet_menu_seal).setVisible(false);
                menu.findItem(R.id.pallet_menu_un_seal).setVisible(false);
                menu.findItem(R.id.pallet_menu_delete).setVisible(false);
                menu.findItem(R.id.pallet_menu_un_pack).setVisible(itemUnPackedOrUnSealednOrDeleted && hasArrived);
            } else {
                boolean isOpenPallet = stopPalletTransaction.isOpen();
                // Only evaluated for an open pallet, so remove and seal are hidden on sealed
                // pallets even if they hold items.
                boolean hasNewItems = isOpenPallet && StopItemTransaction.hasItemsInNewPallet(palletId, stop.pKey);
                menu.findItem(R.id.pallet_menu_add_item).setVisible(isOpenPallet && stop.canAddItemsToPallet());
                menu.findItem(R.id.pallet_menu_remove_item).setVisible(hasNewItems);
                menu.findItem(R.id.pallet_menu_seal).setVisible(hasNewItems);
                menu.findItem(R.id.pallet_menu_un_seal).setVisible(stopPalletTransaction.isSealed() && hasArrived);
                menu.findItem(R.id.pallet_menu_delete).setVisible(isOpenPallet);
                menu.findItem(R.id.pallet_menu_un_pack).setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The base handler runs first for every item, and the method always reports the item as
        // consumed.
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.pallet_menu_add_item:
                goToModifyPalletActivity(ModifyPalletAction.AddItem);
                break;
            case R.id.pallet_menu_remove_item:
                goToModifyPalletActivity(ModifyPalletAction.RemoveItem);
                break;
            case R.id.pallet_menu_seal:
                sealPallet();
                break;
            case R.id.pallet_menu_un_seal:
                unSealPallet();
                break;
            case R.id.pallet_menu_un_pack:
                unPackPallet();
                break;
            case R.id.pallet_menu_delete:
                deletePallet();
                break;
        }

        return true;
    }

    /**
     * Only the yes button changes data; the no button has no listener and just closes the dialog.
     */
    private void deletePallet() {
        new EtrackAlertDialogBuilder(this)
                .setMessage(this.getString(R.string.pallet_delete_confirmation, palletId))
                .setNegativeButton(this.getString(R.string.no), null)
                .setPositiveButton(this.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        actuallyDeletePallet();
                    }
                })
                .show();
    }

    private void actuallyDeletePallet() {
        // Deletes the pallet at this stop and closes the screen, since it no longer has a pallet
        // to show.
        StopPalletTransaction.deletePalletAtStop(this.palletId, stop.pKey);
        this.finish();
    }

    /**
     * The ModifyPalletAction extra is sent as a boolean: true only for RemoveItem, false for
     * AddItem.
     */
    private void goToModifyPalletActivity(final ModifyPalletAction palletAction) {
        this.startActivity(new Intent(this, ModifyPalletActivity.class)
                .putExtra("stopPKey", this.stop.pKey)
                .putExtra("PalletId", this.palletId)
                .putExtra("ModifyPalletAction", ModifyPalletAction.RemoveItem == palletAction));
    }

    private void sealPallet() {
        // Sealing is refused while any item condition on this pallet lacks an image. The refusal
        // is logged as a failure analytic and shown in a dialog, and nothing is changed.
        if (stop.hasItemConditionsWithMissingImageFor(palletId)) {
            Analytic.setData("Activity", "FailureSealPallet", "PalletDetailsActivity", null);
            new EtrackAlertDialogBuilder(this)
            .setTitle(R.string.cannot_seal_pallet)
            .setMessage(R.string.item_conditions_with_missing_images)
            .setPositiveButton(R.string.ok,null)
            .show();
        } else {
            Analytic.setData("Activity", "SealPallet", "PalletDetailsActivity", null);
            StopPalletTransaction.sealPalletAtStop(this.palletId, this.stop);
            showShortToast(String.format(this.getString(R.string.pallet_sealed_message), palletId));
            // After sealing, the user is moved to ShipmentItemsActivity and this screen is
            // finished.
            this.gotoShipmentItemsActivity();
        }
    }

    /**
     * Unlike the other pallet actions, unsealing keeps the screen open; it reloads the item list
     * and the menu.
     */
    private void unSealPallet() {
        StopPalletTransaction.unSealPalletAtStop(this.palletId, this.stop.pKey);
        showShortToast(String.format(this.getString(R.string.pallet_unsealed_message), palletId));
        Analytic.setData("Activity", "UnsealPallet", "PalletDetailsActivity", null);
        this.adapter.updateItems();
        this.invalidateOptionsMenu();
    }

    private void unPackPallet() {
        new EtrackAlertDialogBuilder(this)
        .setMessage(this.getString(R.string.pallet_unpack_confirmation, palletId))
        .setNegativeButton(this.getString(R.string.no), null)
        .setPositiveButton(this.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                PalletDetailsActivity.this.actuallyUnpackPallet();
            }
        })
        .show();
    }

    private void actuallyUnpackPallet() {
        StopPalletTransaction.unpackPallet(this.palletId, stop);
        showShortToast(String.format(this.getString(R.string.pallet_unpacked_message), palletId));
        this.finish();
    }

    private void gotoShipmentItemsActivity() {
        // Finishes this screen so back does not return to the sealed pallet.
        this.startActivity(new Intent(this.getBaseContext(), ShipmentItemsActivity.class).putExtra("stopPKey", this.stop.pKey));
        this.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.adapter.updateItems();
        this.invalidateOptionsMenu();
    }
}
