/*
 * Turns a route's shipment JSON into Shipment objects, each tied to the route's PKey. The array
 * mapper calls the object mapper once per shipment, which fills scalar fields, two addresses
 * through AddressMapper, the items, instruction manuals, available exception type ids and used
 * pallets. Each item in turn gets its own instruction manuals, conditions from ExceptionMapper and
 * optional dimensions. The class holds no state, so the fresh ShipmentMapper instances created
 * inside the mappers behave the same as this one. A shipment or item that fails is logged and
 * skipped while its siblings are kept.
 */
package com.belritra.mobile1.mappers;

import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.data.InstructionsManual;
import com.belritra.mobile1.model.data.Shipment;
import com.belritra.mobile1.model.data.ShipmentItem;
import com.belritra.mobile1.model.data.ShipmentItemExceptionTypeMap;
import com.belritra.mobile1.model.data.ShipmentUsedPallet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShipmentMapper {

    public ShipmentMapper() {

    }

    /**
     * jsonShipments must be non-null. The same routePKey is stamped on every shipment, and any
     * shipment that throws is left out.
     */
    public ArrayList<Shipment> mapFrom(JSONArray jsonShipments, Long routePKey) {
        ArrayList<Shipment> mappedShipments = new ArrayList<>();
        for (int i = 0; i < jsonShipments.length(); i ++) {
            try {
                mappedShipments.add(mapFrom(jsonShipments.getJSONObject(i), routePKey));
            } catch (JSONException e) {
                e.printStackTrace();
                Utility.logError("ETrack_ShipmentMapper", e.toString());
            }
        }

        return mappedShipments;
    }

    /**
     * PKey, Account, Number, Reference, ShipmentType, StatusCode, Weight, the OriginalShipper and
     * UltimateConsignee objects, and the Items and AvailableExceptionTypes arrays are required. A
     * missing one throws, and the array mapper then drops the whole shipment. InstructionsManual
     * and UsedPallets are optional and become empty lists when absent.
     */
    public Shipment mapFrom(JSONObject jsonShipment, Long routePKey) throws JSONException {
        Shipment shipment = new Shipment();
        shipment.pKey = jsonShipment.getLong("PKey");
        shipment.routePKey = routePKey;
        shipment.account = jsonShipment.getString("Account");
        shipment.number = jsonShipment.getString("Number");
        shipment.reference = jsonShipment.getString("Reference");
        shipment.shipmentType = jsonShipment.getString("ShipmentType");
        shipment.statusCode = jsonShipment.getString("StatusCode");
        shipment.weight = jsonShipment.getDouble("Weight");
        shipment.setOriginalShipper(new AddressMapper().mapFrom(jsonShipment.getJSONObject("OriginalShipper")));
        shipment.setUltimateConsignee(new AddressMapper().mapFrom(jsonShipment.getJSONObject("UltimateConsignee")));
        shipment.setItems(new ShipmentMapper().mapItemsFrom(jsonShipment.getJSONArray("Items")));
        shipment.setInstructionsManual(new ShipmentMapper().mapInstructionsManualFrom(jsonShipment.optJSONArray("InstructionsManual")));
        shipment.setAvailableExceptionTypes(mapAvailableExceptionTypesFrom(jsonShipment.getJSONArray("AvailableExceptionTypes")));
        shipment.setUsedPallets(new ShipmentMapper().mapPalletsFrom(jsonShipment.optJSONArray("UsedPallets")));

        return shipment;
    }

    /**
     * Each element is read as a long exception type id. For example, [3, "x", 7] yields maps for 3
     * and 7, because getLong cannot coerce "x" and that element is skipped.
     */
    private List<ShipmentItemExceptionTypeMap> mapAvailableExceptionTypesFrom(JSONArray jsonAvailableExceptionTypes) {
        List<ShipmentItemExceptionTypeMap> stopExceptionTypeMaps = new ArrayList<>();
        for (int i = 0; i<jsonAvailableExceptionTypes.length(); i++) {
            try {
                stopExceptionTypeMaps.add(new ShipmentItemExceptionTypeMap(
                        jsonAvailableExceptionTypes.getLong(i))
                );
            } catch (JSONException e) {
                e.printStackTrace();
                Utility.logError("ETrack_ShipmentMapper", e.toString());
            }
        }

        return stopExceptionTypeMaps;
    }

    /**
     * items must be non-null, which mapFrom ensures by using getJSONArray. A failed item is
     * skipped, so a shipment can end up with fewer items than its JSON lists.
     */
    private ArrayList<ShipmentItem> mapItemsFrom(JSONArray items) {
        ArrayList<ShipmentItem> shipmentItems = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            try {
                shipmentItems.add(mapItemFrom(items.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
                Utility.logError("ETrack_ShipmentMapper", e.toString());
            }
        }

        return shipmentItems;
    }

    /**
     * Elements are plain pallet id strings, each wrapped in a ShipmentUsedPallet by mapPalletFrom.
     * A null array gives an empty list.
     */
    private ArrayList<ShipmentUsedPallet> mapPalletsFrom(JSONArray pallets) {
        ArrayList<ShipmentUsedPallet> shipmentUsedPallets;
        if (pallets == null) {
            shipmentUsedPallets = new ArrayList<>();
        } else {
            shipmentUsedPallets = new ArrayList<>();
            for (int i = 0; i < pallets.length(); i++) {
                try {
                    shipmentUsedPallets.add(mapPalletFrom(pallets.getString(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utility.logError("ETrack_ShipmentMapper", e.toString());
                }
            }
        }

        return shipmentUsedPallets;
    }

    /**
     * A null array gives an empty list. The catch here only fires when an element is not an
     * object, because mapInstructionManualFrom handles its own key errors.
     */
    private ArrayList<InstructionsManual> mapInstructionsManualFrom(JSONArray manuals) {
        ArrayList<InstructionsManual> instructionsManuals;
        if (manuals == null) {
            instructionsManuals = new ArrayList<>();
        } else {
            instructionsManuals = new ArrayList<>();
            for (int i = 0; i < manuals.length(); i++) {
                try {
                    instructionsManuals.add(mapInstructionManualFrom(manuals.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utility.logError("ETrack_ShipmentMapper", e.toString());
                }
            }
        }

        return instructionsManuals;
    }

    /**
     * Catches its own exception, so a manual with a missing key is still added. Fields read before
     * the failing key keep their values and the rest stay at the new object's defaults. For
     * example, a manual with Name and Type but no Path keeps name and leaves both path and type
     * unset, since Type is read after Path.
     */
    private InstructionsManual mapInstructionManualFrom(JSONObject jsonManual) {
        InstructionsManual item = new InstructionsManual();
        try {
            item.name = jsonManual.getString("Name");
            item.path = jsonManual.getString("Path");
            item.type = jsonManual.getString("Type");
        } catch (JSONException e) {
            e.printStackTrace();
            Utility.logError("ETrack_ShipmentMapper", e.toString());
        }
        return item;
    }

    private ShipmentUsedPallet mapPalletFrom(String palletId) {
        ShipmentUsedPallet shipmentUsedPallets = new ShipmentUsedPallet();
        shipmentUsedPallets.palletId = palletId;
        return shipmentUsedPallets;
    }

    /**
     * Eight keys, PKey through TrackingNumber, are required. A missing one throws to mapItemsFrom,
     * which drops the item.
     */
    private ShipmentItem mapItemFrom(JSONObject jsonItem) throws JSONException {
        ShipmentItem item = new ShipmentItem();

        item.pKey = jsonItem.getLong("PKey");
        item.barCode = jsonItem.getString("BarCode");
        item.description = jsonItem.getString("Description");
        item.masterBarCode = jsonItem.getString("MasterBarCode");
        item.quantity = jsonItem.getInt("Quantity");
        item.requiresAssembly = jsonItem.getBoolean("RequiresAssembly");
        item.stockKeepingUnit = jsonItem.getString("StockKeepingUnit");
        item.trackingNumber = jsonItem.getString("TrackingNumber");
        // The optional fields have different defaults: SegmentAssociationPkey gives 0 when absent
        // and ModelNumber an empty string. PalletId gives null whether it is absent or explicitly
        // null, because isNull covers both cases.
        item.segmentAssociationPKey = jsonItem.optLong("SegmentAssociationPkey");
        item.modelNumber = jsonItem.optString("ModelNumber");
        item.palletId = jsonItem.isNull("PalletId") ? null : jsonItem.getString("PalletId");
        item.setConditions(new ExceptionMapper().mapConditionsFrom(jsonItem.optJSONArray("ItemConditions")));
        this.setItemDimensions(item, jsonItem);
        item.setInstructionsManual(new ShipmentMapper().mapInstructionsManualFrom(jsonItem.optJSONArray("InstructionsManual")));
        return item;
    }

    /**
     * Dimensions is optional, and when it is absent the four fields are left as they were. When it
     * is present, Length, Width, Height and Weight are all required. A missing one throws out of
     * mapItemFrom, and the item is dropped even though the earlier dimensions were already set.
     */
    private void setItemDimensions(ShipmentItem item, JSONObject jsonItem) throws JSONException {
        JSONObject dimensionsJson = jsonItem.optJSONObject("Dimensions");
        if (dimensionsJson != null) {
            item.length = dimensionsJson.getInt("Length");
            item.width = dimensionsJson.getInt("Width");
            item.height = dimensionsJson.getInt("Height");
            item.weight = dimensionsJson.getInt("Weight");
        }
    }
}
