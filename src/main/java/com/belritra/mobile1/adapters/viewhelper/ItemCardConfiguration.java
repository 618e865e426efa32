/*
 * Bundles what an item card needs to render: the item, its pallet options, its instruction
 * manuals, and whether optional values are shown.
 */
package com.belritra.mobile1.adapters.viewhelper;

import com.belritra.mobile1.adapters.model.IShipmentItemViewModel;
import com.belritra.mobile1.adapters.model.ItemViewModel;
import com.belritra.mobile1.model.data.InstructionsManual;

import java.util.List;

public class ItemCardConfiguration {
    public IShipmentItemViewModel item;
    public boolean canRemoveFromPallet;
    public List<String> openPalletIds;
    public List<InstructionsManual> instructionsManuals;
    public boolean showOptionalValues;

    public ItemCardConfiguration(IShipmentItemViewModel item, boolean canRemoveFromPallet, List<String> openPallets, Boolean showOptionalValues)
    {
        this.item = item;
        this.canRemoveFromPallet = canRemoveFromPallet;
        this.openPalletIds = openPallets;
        // The item must be an ItemViewModel, since the cast is how its instruction manuals are
        // read.
        this.instructionsManuals = ((ItemViewModel) item).instructionsManuals;
        // The Boolean argument is unboxed here, so it must not be null.
        this.showOptionalValues = showOptionalValues;
    }

    public boolean canAddToPallet()
    {
        // True only when at least one open pallet ID is listed; a null list counts as none.
        return openPalletIds != null && openPalletIds.size() > 0;
    }
}
