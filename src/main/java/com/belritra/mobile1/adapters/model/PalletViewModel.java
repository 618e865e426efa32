/*
 * Builds pallet rows for a stop from the pallet's item list, its stop pallet transaction and its
 * scan transaction. From these it sets the status, scan state and which actions the screen may
 * offer: delete, seal, unseal and unpack. convertAll keeps the input order of pallet ids. Against
 * an ItemViewModel, a sealed pallet sorts after the item and any other pallet sorts before it.
 * Pallets are ordered by status, then scan status, then id.
 */
package com.belritra.mobile1.adapters.model;

import android.support.annotation.NonNull;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.belritra.mobile1.model.PalletStatus;
import com.belritra.mobile1.model.ShipmentItemStatus;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.transactions.StopPalletScanTransaction;
import com.belritra.mobile1.model.data.transactions.StopPalletTransaction;

import java.util.Date;
import java.util.List;

public class PalletViewModel implements IShipmentItemViewModel, Comparable<PalletViewModel> {
    public Long stopPKey;
    public String palletId;
    public PalletStatus status;
    public String description;
    public int itemCount;
    public Date updatedOn;
    public ShipmentItemStatus scanStatus;
    public boolean canDeletePallet;
    public boolean canSealPallet;
    public boolean canUnSealPallet;
    public boolean canUnpackPallet;

    /**
     * All fields are set in mapFrom, which reads the transactions at construction time.
     */
    public PalletViewModel(String palletId, Stop stop) {
        mapFrom(palletId, stop);
    }

    public static List<PalletViewModel> convertAll(List<String> palletIds, Stop stop) {
        return Stream.of(palletIds)
                .map(item -> new PalletViewModel(item, stop))
                .collect(Collectors.toList());
    }

    private void mapFrom(String palletId, Stop stop) {
        this.stopPKey = stop.pKey;
        this.palletId = palletId;
        this.description = getPalletDescription(palletId);
        this.itemCount = stop.getItemsInPallet(palletId).size();

        // A null result means no transaction exists for this stop and pallet id.
        StopPalletTransaction palletTransaction = StopPalletTransaction.getFor(stop.pKey, this.palletId);
        boolean hasTransaction = palletTransaction != null;
        boolean scanned = StopPalletScanTransaction.isScanned(stopPKey, palletId);

        this.scanStatus = scanned ? ShipmentItemStatus.Scanned : ShipmentItemStatus.NotScanned;
        // Pallets without a transaction are treated as sealed
        this.status = hasTransaction ? palletTransaction.palletStatus : PalletStatus.Sealed;
        // Without a transaction there is no update time.
        this.updatedOn = hasTransaction ? palletTransaction.addedOn : null;

        boolean open = isOpen();
        boolean hasArrived = stop.hasArrived();
        // Actions follow from the state: delete needs an Open pallet, and seal also needs at least
        // one item. Unseal needs a transaction, a Sealed status and an arrived stop. Unpack is
        // true only with no transaction, a scanned pallet and an arrived stop; for example, a
        // scanned pallet with no transaction at an arrived stop shows as Sealed, with
        // canUnSealPallet false and canUnpackPallet true.
        this.canDeletePallet = open;
        this.canSealPallet = open && itemCount > 0;
        this.canUnSealPallet = hasTransaction && isSealed() && hasArrived;
        this.canUnpackPallet = hasTransaction || !scanned || !hasArrived ? false : true;
    }

    public String getPalletDescription(String palletId) {
        return String.format("Pallet %s", palletId);
    }

    @Override
    public ShipmentItemViewModelType getType() {
        return ShipmentItemViewModelType.Pallet;
    }

    @Override
    public int compare(IShipmentItemViewModel palletViewModel) {
        if (palletViewModel instanceof ItemViewModel) {
            // Items and pallets are never equal here: the result is 1 or -1, so sealed pallets
            // fall after items and open ones before them.
            return  this.status == PalletStatus.Sealed ? 1 : -1;
        }

        return compareTo((PalletViewModel)palletViewModel);
    }

    @Override
    public int compareTo(@NonNull PalletViewModel palletViewModel) {
        int result = status.compareTo(palletViewModel.status);
        if (result != 0) return result;

        // Scan status orders by ShipmentItemStatus declaration order.
        result = scanStatus.compareTo(palletViewModel.scanStatus);
        if (result != 0) return result;

        return palletId.compareTo(palletViewModel.palletId);
    }

    public boolean isOpen() {
        return status == PalletStatus.Open;
    }

    public boolean isSealed() {
        return status == PalletStatus.Sealed;
    }
}
