/*
 * Builds sorted list-row models for the shipment items at a stop. Each model takes the item's
 * fields, plus per-stop values read through the item (status, update time, missing-condition flag,
 * unique key) and a group count from StopItemGroup. The list overload looks up the consignee name
 * once and sorts the result with compareTo: first by status, then by update time when both sides
 * have one, then by tracking number.
 */
package com.belritra.mobile1.adapters.model;

import android.support.annotation.NonNull;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.belritra.mobile1.R;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.ShipmentItemStatus;
import com.belritra.mobile1.model.data.ShipmentItem;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.StopItemGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MiniItemViewModel
        implements Comparable<MiniItemViewModel> {
    public Integer itemCount;
    public List<MiniItemViewModel> combinedItemsGroup = new ArrayList<>();

    public long itemPKey;
    public ShipmentItemStatus status;
    public String trackingNumber;
    public String stockKeepingUnit;
    public String description;
    public String ultimateConsigneeName;
    public int statusIndicatorColor;
    public boolean hasMissingItemCondition;
    public String uniqueKey;

    private Date updatedOn;

    /**
     * Private, so instances come only from the static mapFrom factories.
     */
    private MiniItemViewModel() {
    }

    public boolean hasTrackingNumber() {
        return !Utility.isNullOrEmpty(trackingNumber);
    }

    public static MiniItemViewModel mapFrom(ShipmentItem item, Stop stop, String ultimateConsigneeName) {
        MiniItemViewModel model = new MiniItemViewModel();
        model.itemPKey = item.pKey;
        model.status = item.getStatus(stop);
        model.trackingNumber = item.getTrackingNumber();
        model.ultimateConsigneeName = ultimateConsigneeName;
        model.stockKeepingUnit = item.stockKeepingUnit;
        model.description = item.description;
        model.statusIndicatorColor = getStatusIndicatorColor(item, stop);
        model.updatedOn = item.getUpdatedOn(stop);
        model.hasMissingItemCondition = item.hasMissingItemCondition(stop);
        model.uniqueKey = item.getUniqueKeyForItem(stop);
        // The count is looked up by uniqueKey, so uniqueKey must be assigned before this line.
        model.itemCount = StopItemGroup.getItemCountForStopItemGroup(stop, model.uniqueKey);

        return model;
    }

    private static int getStatusIndicatorColor(ShipmentItem item, Stop stop) {
        ShipmentItemStatus status = item.getStatus(stop);
        // NotScanned maps to white, Scanned to green, and any other status to yellow; the status
        // is read from the item again rather than taken from the model.
        return status == ShipmentItemStatus.NotScanned ? R.color.xpo_white : (status == ShipmentItemStatus.Scanned ? R.color.xpo_green : R.color.xpo_yellow);
    }

    public static List<MiniItemViewModel> mapFrom(Stop stop, List<ShipmentItem> items) {
        // Resolved once and shared by every item; the stop must have a shipment with an ultimate
        // consignee.
        String ultimateConsigneeName = stop.getShipment().getUltimateConsignee().name;
        return Stream.of(items)
                .<MiniItemViewModel>map(item -> mapFrom(item, stop, ultimateConsigneeName))
                .sorted()
                .collect(Collectors.toList());
    }

    @Override
    public int compareTo(@NonNull MiniItemViewModel itemViewModel) {
        // Statuses order by their enum declaration order.
        int result = status.compareTo(itemViewModel.status);
        if (result != 0) return result;

        // If either side has no update time, this step is skipped; an item with a time and one
        // without go straight to the tracking-number comparison.
        if (updatedOn != null && itemViewModel.updatedOn != null) {
            result = updatedOn.compareTo(itemViewModel.updatedOn);
            if (result != 0) return result;
        }

        // Last tie-breaker; String.compareTo needs a non-null trackingNumber on this instance,
        // although hasTrackingNumber shows it may be empty.
        return trackingNumber.compareTo(itemViewModel.trackingNumber);
    }
}
