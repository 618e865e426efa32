package com.belritra.mobile1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.belritra.mobile1.activities.AddItemBarcodeScanActivity;
import com.belritra.mobile1.activities.AssignBarcodeActivity;
import com.belritra.mobile1.activities.CaptureSerialNumberActivity;
import com.belritra.mobile1.activities.CreatePalletActivity;
import com.belritra.mobile1.activities.ImageViewerActivity;
import com.belritra.mobile1.activities.ItemConditionsActivity;
import com.belritra.mobile1.activities.LocationSetsActivity;
import com.belritra.mobile1.activities.ModifyPalletActivity;
import com.belritra.mobile1.activities.PalletDetailsActivity;
import com.belritra.mobile1.activities.RapidScanActivity;
import com.belritra.mobile1.activities.ShipmentAcceptanceActivity;
import com.belritra.mobile1.activities.ShipmentItemsActivity;
import com.belritra.mobile1.activities.StopItemConditionsActivity;
import com.belritra.mobile1.activities.StopsActivity;
import com.belritra.mobile1.model.PalletStatus;
import com.belritra.mobile1.model.data.ShipmentItem;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.transactions.ItemDimensionTransaction;
import com.belritra.mobile1.model.data.transactions.ItemTrackingNumberTransaction;
import com.belritra.mobile1.model.data.transactions.ShipmentItemConditionTransaction;
import com.belritra.mobile1.model.data.transactions.StopItemTransaction;
import com.belritra.mobile1.model.data.transactions.StopPalletTransaction;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Jobs of items and pallets: the items list and its scan counter, scanning (scanner, keyboard, camera), assigning an
 * unknown barcode, confirming and marking items missing, adding an item, editing dimensions, serial numbers, item
 * conditions and pallets. A phone-sized screen, so the customer's signature area has room.
 */
@Config(qualifiers = "w411dp-h891dp")
public class ItemJobsTest extends AppTest {

    // ---- jobs 1: the items list, scanner and keyboard scans, an unknown barcode assigned to an item

    @Test
    public void scannerAndKeyboardScansCountAndAnUnknownBarcodeIsAssignedToAnItem() {
        openItemsOf(0, 2);
        assertEquals("0 of 2 items scanned", text("scannedCountRow"));

        device.type("barcode_edit_text", "\u0002BC-7105\r");
        assertEquals("1 of 2 items scanned", text("scannedCountRow"));
        assertEquals(1, StopItemTransaction.getFor(7105L, 6003L).scannedQuantity);

        // Typed text waits for the keyboard's Done.
        device.type("barcode_edit_text", "NEW-555");
        assertNull(device.openDialog());
        device.done("barcode_edit_text");
        assertTrue(device.screen().contains(string(R.string.unmatched_barcode_scan_title)));
        device.button("positive");
        assertScreen(AssignBarcodeActivity.class);
        assertEquals(string(R.string.associate_barcode_header, "NEW-555"), text("headerText"));
        device.tap("listView", 2);
        device.button("positive");

        assertScreen(ShipmentItemsActivity.class);
        assertEquals("2 of 2 items scanned", text("scannedCountRow"));
        assertTrue(device.screen().contains("#item_trackingNumber NEW-555"));
        assertEquals("NEW-555", ItemTrackingNumberTransaction.getFor(7106L).trackingNumber);

        completeStop("Priya Natarajan");
        assertEquals("NEW-555", item(7106).get("TrackingNumber"));
    }

    @Test
    public void scansOfBarcodesTheStopCannotTakeAreRefused() {
        openItemsOf(1, 2);
        device.type("barcode_edit_text", "ZZZ-1\r");
        assertEquals(string(R.string.unmatched_barcode_scan_title), ShadowToast.getTextOfLatestToast());
        // This stop may not associate barcodes, so no offer to.
        assertNull(device.openDialog());

        device.type("barcode_edit_text", "BC-7111\r");
        assertEquals(string(R.string.item_already_present_on_route_message), ShadowToast.getTextOfLatestToast());

        device.type("barcode_edit_text", "BC-7114\r");
        assertEquals(string(R.string.all_line_item_scanned), ShadowToast.getTextOfLatestToast());
        device.type("barcode_edit_text", "BC-7114\r");
        assertEquals(string(R.string.item_already_scanned_title), ShadowToast.getTextOfLatestToast());
        assertEquals("1 of 1 items scanned", text("scannedCountRow"));
        assertEquals(1, StopItemTransaction.getFor(7114L, 6013L).scannedQuantity);
    }

    // ---- job 2: rapid camera scan

    @Test
    public void rapidCameraScanCountsScansAndOpensTheLastItemsConditions() {
        openItemsOf(0, 2);
        device.menu("item_menu_scan");
        assertScreen(RapidScanActivity.class);
        assertEquals("0 of 2 scanned", text("total_item_scanned_value"));
        device.scan("BC-7105");
        assertEquals("1 of 2 scanned", text("total_item_scanned_value"));
        device.tap("Done", null);
        assertScreen(ShipmentItemsActivity.class);
        assertEquals("1 of 2 items scanned", text("scannedCountRow"));

        device.menu("item_menu_scan");
        device.scan("BC-7105");
        assertEquals(string(R.string.item_already_scanned_title), ShadowToast.getTextOfLatestToast());
        device.scan("ZZZ-9");
        assertTrue(device.screen().contains(string(R.string.unmatched_barcode_scan_title)));
        device.button("negative");
        assertScreen(RapidScanActivity.class);
        device.scan("BC-7106");
        assertEquals("2 of 2 scanned", text("total_item_scanned_value"));
        assertEquals(string(R.string.all_line_item_scanned), ShadowToast.getTextOfLatestToast());

        device.tap("add_item_condition_rapid_scan", null);
        assertScreen(ItemConditionsActivity.class);
        assertEquals(7106L, device.top().getIntent().getLongExtra("shipmentItemPKey", -1));
        device.back();
        assertEquals("2 of 2 items scanned", text("scannedCountRow"));
    }

    // ---- job 3: confirm, unconfirm, mark missing; the count dialog; the confirm-missing and acknowledge dialogs

    @Test
    public void itemsAreConfirmedUnconfirmedAndMarkedMissingFromTheirCards() {
        addTwoFoldingChairsCombinedAt6012();
        openItemsOf(1, 1);
        assertEquals("0 of 3 items scanned", text("scannedCountRow"));

        cardActions("Desk lamp");
        device.popup("item_card_menu_scan");
        assertEquals(1, StopItemTransaction.getFor(7113L, 6012L).scannedQuantity);
        cardActions("Desk lamp");
        device.popup("item_card_menu_un_scan");
        assertNull(StopItemTransaction.getFor(7113L, 6012L));

        cardActions("Folding chair");
        device.popup("item_card_menu_scan");
        device.type("edit", "3");
        device.button("positive");
        assertEquals(string(R.string.number_input_out_of_range_message, 2), ShadowToast.getTextOfLatestToast());
        device.type("edit", "2");
        device.button("positive");
        assertNull(device.openDialog());
        assertEquals("2 of 3 items scanned", text("scannedCountRow"));
        assertNotNull(StopItemTransaction.getFor(7116L, 6012L));
        assertNotNull(StopItemTransaction.getFor(7117L, 6012L));

        cardActions("Desk lamp");
        device.popup("item_card_menu_mark_missing");
        device.button("positive");
        assertTrue(device.screen().contains("#item_status Missing"));
        assertTrue(Stop.getByPKey(6012L).hasItemMissingConditionFor(ShipmentItem.getByPKey(7113L)));
        cardActions("Desk lamp");
        device.popup("item_card_menu_unmark_missing");
        device.button("positive");
        assertFalse(device.screen().contains("#item_status Missing"));
        assertFalse(Stop.getByPKey(6012L).hasItemMissingConditionFor(ShipmentItem.getByPKey(7113L)));
    }

    @Test
    public void completingWithAnUnconfirmedItemAsksToMarkItMissingOrAcknowledgeIt() {
        openItemsOf(0, 2);
        device.type("barcode_edit_text", "BC-7105\r");

        device.menu("item_menu_complete");
        assertTrue(device.screen().contains(string(R.string.confirm_missing_item_title)));
        assertTrue(device.screen().contains("CHR-BASE - Chair base (return)"));
        device.button("positive");
        assertTrue(device.screen().contains(string(R.string.scan_confirm_dialog_title)));
        assertTrue(device.screen().contains("Chair base (return)"));
        device.button("positive");
        assertScreen(ShipmentItemsActivity.class);
        assertFalse(Stop.getByPKey(6003L).hasItemMissingConditionFor(ShipmentItem.getByPKey(7106L)));

        device.menu("item_menu_complete");
        device.tap("issueTypeCheckbox", 0);
        device.button("positive");
        assertTrue(Stop.getByPKey(6003L).hasItemMissingConditionFor(ShipmentItem.getByPKey(7106L)));
        device.button("positive");
        assertScreen(ShipmentAcceptanceActivity.class);
        assertEquals("1 of 2", text("missingItems"));
        sign("Priya Natarajan");
        assertEquals(12L, ((JSONObject) list(item(7106), "ItemConditions").get(0)).get("ExceptionTypePKey"));
    }

    // ---- job 4: add an item by scanning its barcode

    @Test
    public void anItemAddedByScanningItsBarcodeIsListedScannedAndReachesTheBackend() {
        openItemsOf(0, 2);
        device.menu("item_menu_add_item");
        assertScreen(AddItemBarcodeScanActivity.class);
        device.scan("BC-7101");
        assertTrue(device.screen().contains(string(R.string.item_already_present_on_route_message)));
        device.button("negative");
        device.scan("NEW-ITEM-1");
        assertScreen(ShipmentItemsActivity.class);
        assertEquals("NEW-ITEM-1", text("add_item_tracking_number"));

        device.button("positive");
        assertTrue(device.screen().contains(string(R.string.add_item_description_missing_message)));
        device.button("positive");
        device.type("add_item_description", "Ottoman");
        device.type("add_item_length", "30");
        device.type("add_item_width", "20");
        device.button("positive");
        assertTrue(device.screen().contains(string(R.string.item_dimension_missing_message)));
        device.button("positive");
        device.type("add_item_height", "180");
        device.button("positive");
        assertTrue(device.screen().contains(string(R.string.item_dimension_exceeds_max_capacity_message)));
        device.button("positive");
        assertTrue(received("items/addItem").isEmpty());

        device.type("add_item_height", "18");
        device.type("add_item_model_number", "OT-1");
        device.button("positive");
        assertEquals(string(R.string.add_item_successful_message, "NEW-ITEM-1"), ShadowToast.getTextOfLatestToast());
        assertEquals("1 of 3 items scanned", text("scannedCountRow"));
        assertTrue(device.screen().contains("#item_description Ottoman"));

        JSONObject added = null;
        for (Object o : list(shipment(7003), "Items")) {
            if ("NEW-ITEM-1".equals(((JSONObject) o).get("BarCode"))) {
                added = (JSONObject) o;
            }
        }
        assertEquals("Ottoman", added.get("Description"));
        assertEquals("OT-1", added.get("ModelNumber"));
        assertEquals(18L, ((JSONObject) added.get("Dimensions")).get("Height"));
        assertEquals(1, StopItemTransaction.getFor((Long) added.get("PKey"), 6003L).scannedQuantity);
    }

    // ---- job 5: edit an item's dimensions

    @Test
    public void onlyAChangeOfDimensionsIsKeptAndReachesTheBackend() {
        openItemsOf(1, 2);
        device.type("barcode_edit_text", "BC-7114\r");

        editDimensions();
        assertEquals("180", text("item_dimension_weight"));
        device.button("positive");
        assertNull(ItemDimensionTransaction.getFor(7114L, 6013L));

        editDimensions();
        device.type("item_dimension_height", "0");
        device.button("positive");
        assertTrue(device.screen().contains(string(R.string.item_dimension_missing_message)));
        device.button("negative");
        device.type("item_dimension_height", "500");
        device.button("positive");
        assertTrue(device.screen().contains(string(R.string.item_dimension_exceeds_max_capacity_message)));
        device.button("negative");
        device.button("negative");
        assertEquals("70", text("item_dimension_height"));
        device.type("item_dimension_weight", "200");
        device.button("positive");
        assertEquals(200, (int) ItemDimensionTransaction.getFor(7114L, 6013L).weight);
        device.tap("expandButton", 0);
        assertEquals("200", text("item_weight"));

        // A changed item cannot be unconfirmed.
        device.tap("actionsButton", 0);
        device.popup("item_card_menu_un_scan");
        assertTrue(device.screen().contains(string(R.string.cannot_un_confirm_item_dimensions_are_modified)));
        device.button("positive");
        assertNotNull(StopItemTransaction.getFor(7114L, 6013L));

        // Set back to the original (weight 180, over 127) it is no change any more.
        editDimensions();
        device.type("item_dimension_weight", "180");
        device.button("positive");
        assertNull(ItemDimensionTransaction.getFor(7114L, 6013L));

        editDimensions();
        device.type("item_dimension_weight", "195");
        device.button("positive");
        completeStop("Helen Marsh");
        assertEquals(195L, ((JSONObject) item(7114).get("Dimensions")).get("Weight"));
        assertEquals(70L, ((JSONObject) item(7114).get("Dimensions")).get("Height"));
    }

    /** Each edit of a combined group's dimensions is kept for every item of the group. */
    @Test
    public void aSecondEditOfCombinedItemsDimensionsIsKeptForEveryItem() {
        ((JSONObject) stop(6014).get("Settings")).put("CanEditItemDimensions", true);
        confirmTheCombinedDiningChairsAt6014();
        editDimensions();
        device.type("item_dimension_length", "20");
        device.type("item_dimension_width", "20");
        device.type("item_dimension_height", "40");
        device.type("item_dimension_weight", "15");
        device.button("positive");
        assertEquals(15, (int) ItemDimensionTransaction.getFor(7122L, 6014L).weight);

        editDimensions();
        device.type("item_dimension_weight", "16");
        device.button("positive");
        assertEquals(16, (int) ItemDimensionTransaction.getFor(7121L, 6014L).weight);
        assertEquals(16, (int) ItemDimensionTransaction.getFor(7122L, 6014L).weight);
    }

    // ---- job 6: serial numbers

    @Test
    public void serialNumbersAreCapturedOnTheCardAndBeforeCompletion() {
        JSONObject settings = (JSONObject) stop(6003).get("Settings");
        settings.put("EnableSerialNumber", true);
        settings.put("IsSerialNumberRequired", true);
        openItemsOf(0, 2);
        device.type("barcode_edit_text", "BC-7105\r");
        device.type("barcode_edit_text", "BC-7106\r");

        cardActions("Office chair (return)");
        device.popup("item_card_menu_capture_serial_number");
        device.type("serial_number_edittextview", "SN-A ");
        device.button("positive");
        assertEquals("SN-A", StopItemTransaction.getFor(7105L, 6003L).serialNumber);
        assertTrue(device.screen().contains("#serial_number SN-A"));

        device.menu("item_menu_complete");
        assertScreen(CaptureSerialNumberActivity.class);
        assertFalse(device.screen().contains("Office chair"));
        device.tap("proceed_action_button", null);
        assertEquals(string(R.string.serial_number_missing_message), ShadowToast.getTextOfLatestToast());
        assertScreen(CaptureSerialNumberActivity.class);
        device.tap("SCAN", 0);
        device.scan("SN-B");
        assertScreen(CaptureSerialNumberActivity.class);
        device.tap("proceed_action_button", null);
        assertScreen(ShipmentItemsActivity.class);
        assertEquals("SN-B", StopItemTransaction.getFor(7106L, 6003L).serialNumber);

        device.button("positive");
        sign("Priya Natarajan");
        List<String> serials = new ArrayList<>();
        for (JSONObject body : received("items/status")) {
            for (Object i : list((JSONObject) ((JSONArray) body.get("Body")).get(0), "Items")) {
                serials.add(((JSONObject) i).get("ItemPKey") + "=" + ((JSONObject) i).get("SerialNumber"));
            }
        }
        assertEquals(List.of("7105=SN-A", "7106=SN-B"), serials);
    }

    @Test
    public void oneSerialNumberIsCapturedForAGroupOfCombinedItems() {
        confirmTheCombinedDiningChairsAt6014();
        device.menu("item_menu_complete");
        assertScreen(CaptureSerialNumberActivity.class);
        device.tap("SCAN", 0);
        device.scan("SN-C");
        device.tap("proceed_action_button", null);
        assertScreen(ShipmentItemsActivity.class);
        assertEquals("SN-C", StopItemTransaction.getFor(7121L, 6014L).serialNumber);
        assertEquals("SN-C", StopItemTransaction.getFor(7122L, 6014L).serialNumber);
    }

    // ---- job 7: item conditions

    @Test
    public void aRejectedConditionWithRaNumberLocationSetAndPhotoReachesTheBackend() {
        openItemsOf(1, 2);
        device.type("barcode_edit_text", "BC-7114\r");
        device.tap("actionsButton", 0);
        device.popup("item_card_menu_conditions");
        assertScreen(ItemConditionsActivity.class);

        addCondition(1); // Damaged: needs location codes and a photo
        assertTrue(device.screen().contains(string(R.string.customer_acception_confirmation)));
        device.button("negative");
        device.button("positive");
        assertEquals(string(R.string.ra_number_validation_message), ShadowToast.getTextOfLatestToast());
        device.type("ra_number", "RA-42");
        device.button("positive");
        assertScreen(LocationSetsActivity.class);
        addLocationSet(0, 2);
        device.tap("OK", null);

        // Back from the camera: the condition with its location set and photo (after the slot that adds one).
        assertScreen(ItemConditionsActivity.class);
        assertTrue(device.screen().contains("#locationsets - Back, Front"));
        ShipmentItemConditionTransaction damaged = ShipmentItemConditionTransaction.getForItem(7114L).get(0);
        assertTrue(damaged.isItemRejected);
        assertEquals("RA-42", damaged.RANumber);
        assertEquals(1, damaged.getImages().size());
        device.tap("viewpager_image", 1);
        assertScreen(ImageViewerActivity.class);
        device.tap("image_viewer_delete", null);
        device.button("positive");
        assertScreen(ItemConditionsActivity.class);
        assertEquals(0, damaged.getImages().size());
        device.tap("viewpager_image", 0);
        assertEquals(1, damaged.getImages().size());
        device.back();

        device.menu("item_menu_complete");
        device.button("positive");
        assertEquals("1 of 1", text("rejectedItems"));
        device.tap("itemConditionsRow", null);
        assertScreen(StopItemConditionsActivity.class);
        assertTrue(device.screen().contains("#locationSets - Back, Front"));
        device.tap("viewpager_image", 0);
        assertScreen(ImageViewerActivity.class);
        assertFalse(device.screen().contains("image_viewer_delete"));
        device.back();
        device.back();
        sign("Helen Marsh");

        JSONObject returned = (JSONObject) list((JSONObject) ((JSONArray) received("stops/return").get(0).get("Body")).get(0),
                "Items").get(0);
        assertEquals("RA-42", returned.get("RANumber"));
        assertEquals(11L, returned.get("ExceptionTypePKey"));
        JSONObject condition = (JSONObject) list(item(7114), "ItemConditions").get(0);
        assertEquals(2, ((JSONArray) ((JSONObject) list(condition, "ConditionLocationCodeSets").get(0))
                .get("ConditionLocationCodes")).size());
        assertEquals(1, received("items/7114/conditions/" + condition.get("PKey") + "/images").size());
    }

    @Test
    public void conditionsNeedALocationSetOnceAndCanBeDeleted() {
        openItemsOf(0, 2);
        device.type("barcode_edit_text", "BC-7105\r");
        cardActions("Office chair (return)");
        device.popup("item_card_menu_conditions");

        // A stop that takes no returns asks nothing about accepting the item.
        addCondition(1);
        assertScreen(LocationSetsActivity.class);
        device.tap("OK", null);
        assertEquals(string(R.string.location_set_add, "Damaged"), ShadowToast.getTextOfLatestToast());
        addLocationSet(5);
        addLocationSet(5);
        assertEquals(string(R.string.LocationSetAlreadyAdded), ShadowToast.getTextOfLatestToast());
        device.tap("OK", null);
        assertScreen(ItemConditionsActivity.class);
        assertEquals(1, ShipmentItemConditionTransaction.getForItem(7105L).size());
        assertFalse(ShipmentItemConditionTransaction.getForItem(7105L).get(0).isItemRejected);

        device.tap("btnDelete", null);
        assertEquals(0, ShipmentItemConditionTransaction.getForItem(7105L).size());
        assertTrue(device.screen().contains("#no_item_conditions"));
    }

    /** A condition for one of a group of combined items is saved for that item alone. */
    @Test
    public void aConditionForOneOfCombinedItemsIsSavedForThatItemOnly() {
        addTwoFoldingChairsCombinedAt6012();
        openItemsOf(1, 1);
        cardActions("Folding chair");
        device.popup("item_card_menu_scan");
        device.type("edit", "1");
        device.button("positive");
        assertNotNull(StopItemTransaction.getFor(7116L, 6012L));

        device.menu("item_menu_scan");
        device.scan("BC-7117");
        device.tap("add_item_condition_rapid_scan", null);
        assertScreen(ItemConditionsActivity.class);
        addCondition(2); // Missing Item: no location codes, no photo
        assertEquals(1, ShipmentItemConditionTransaction.getForItem(7117L).size());
        assertEquals(0, ShipmentItemConditionTransaction.getForItem(7116L).size());
    }

    // ---- job 8: pallets

    @Test
    public void aPalletIsCreatedFilledSealedAndReachesTheBackend() {
        openItemsOf(0, 2);
        device.menu("item_menu_create_pallet");
        assertScreen(CreatePalletActivity.class);
        device.scan("BC-7106");
        assertTrue(device.screen().contains(string(R.string.barcode_present_in_line_items_message)));
        device.button("negative");
        device.scan("PLT-9001");
        assertScreen(ShipmentItemsActivity.class);
        assertEquals(PalletStatus.Open, StopPalletTransaction.getFor(6003L, "PLT-9001").palletStatus);
        device.menu("item_menu_create_pallet");
        device.scan("PLT-9002");
        cardActions("PLT-9002");
        device.popup("pallet_card_menu_pallet_delete");
        device.button("positive");
        assertNull(StopPalletTransaction.getFor(6003L, "PLT-9002"));
        assertFalse(device.screen().contains("PLT-9002"));

        device.type("barcode_edit_text", "BC-7105\r");
        device.type("barcode_edit_text", "BC-7106\r");
        cardActions("Office chair (return)");
        device.popup("item_card_menu_add_to_pallet");
        device.item(0);
        assertScreen(PalletDetailsActivity.class);
        device.menu("pallet_menu_add_item");
        assertScreen(ModifyPalletActivity.class);
        device.tap("modify_pallet_item_list", 0);
        device.tap("modify_pallet", null);
        assertEquals("PLT-9001", StopItemTransaction.getFor(7105L, 6003L).palletId);
        assertEquals("PLT-9001", StopItemTransaction.getFor(7106L, 6003L).palletId);
        device.menu("pallet_menu_remove_item");
        device.tap("modify_pallet_item_list", 1);
        device.tap("modify_pallet", null);
        assertScreen(PalletDetailsActivity.class);
        assertNull(StopItemTransaction.getFor(7106L, 6003L).palletId);
        device.back();

        device.menu("item_menu_complete");
        assertTrue(device.screen().contains(string(R.string.shipment_with_unused_pallets)));
        device.button("positive");
        cardActions("PLT-9001");
        device.popup("pallet_card_menu_pallet_details");
        device.menu("pallet_menu_seal");
        assertScreen(ShipmentItemsActivity.class);
        assertEquals(PalletStatus.Sealed, StopPalletTransaction.getFor(6003L, "PLT-9001").palletStatus);
        assertTrue(device.screen().contains("#pallet_status Sealed"));
        cardActions("PLT-9001");
        device.popup("pallet_card_menu_pallet_unseal");
        assertEquals(PalletStatus.Open, StopPalletTransaction.getFor(6003L, "PLT-9001").palletStatus);
        cardActions("PLT-9001");
        device.popup("pallet_card_menu_pallet_seal");
        assertEquals(PalletStatus.Sealed, StopPalletTransaction.getFor(6003L, "PLT-9001").palletStatus);

        completeStop("Priya Natarajan");
        assertEquals("PLT-9001", item(7105).get("PalletId"));
        assertNull(item(7106).get("PalletId"));
        assertTrue(list(shipment(7003), "UsedPallets").contains("PLT-9001"));
    }

    @Test
    public void aScannedSealedPalletMustBeUnpackedBeforeCompletion() {
        openItemsOf(0, 1);
        device.tap("actionsButton", 0);
        assertTrue(device.screen().contains("#pallet_card_menu_pallet_details"));
        assertFalse(device.screen().contains("#pallet_card_menu_pallet_unpack"));
        device.popup("pallet_card_menu_pallet_details");
        assertScreen(PalletDetailsActivity.class);
        assertTrue(device.screen().contains("TV wall mount"));
        device.back();

        device.type("barcode_edit_text", "PLT-0001\r");
        assertEquals("2 of 2 items scanned", text("scannedCountRow"));
        device.menu("item_menu_complete");
        assertTrue(device.screen().contains(string(R.string.shipment_with_sealed_pallets)));
        device.button("positive");

        device.tap("actionsButton", 0);
        device.popup("pallet_card_menu_pallet_unpack");
        device.button("positive");
        assertEquals(string(R.string.pallet_unpacked_message, "PLT-0001"), ShadowToast.getTextOfLatestToast());
        assertEquals("0 of 2 items scanned", text("scannedCountRow"));
        device.type("barcode_edit_text", "BC-7103\r");
        device.type("barcode_edit_text", "BC-7104\r");
        completeStop("Kevin Osei");
        assertNull(item(7103).get("PalletId"));
        assertFalse(list(shipment(7002), "UsedPallets").contains("PLT-0001"));
    }

    /**
     * The screens of an ended test stay resumed, and their receivers on the process-wide LocalBroadcastManager would
     * reload them, against the next test's data, on its broadcasts.
     */
    @After
    public void forgetReceivers() throws ReflectiveOperationException {
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(device.app);
        for (String name : new String[] {"mReceivers", "mActions", "mPendingBroadcasts"}) {
            Field field = LocalBroadcastManager.class.getDeclaredField(name);
            field.setAccessible(true);
            Object registered = field.get(broadcasts);
            if (registered instanceof Map) {
                ((Map<?, ?>) registered).clear();
            } else {
                ((List<?>) registered).clear();
            }
        }
    }

    // ---- helpers: the user's steps

    /** Logs in, signs, opens the route and the stop at these list positions, arrives: the stop's items. */
    private void openItemsOf(int route, int stop) {
        openStop(route, stop);
        device.menu("shipment_menu_arrive");
        assertScreen(ShipmentItemsActivity.class);
    }

    /** Logs in, signs, opens the route and the stop at these list positions: the stop's details. */
    private void openStop(int route, int stop) {
        openRoute(route);
        device.tap("stop_list", stop);
    }

    /**
     * Stop 6014 combines its two dining chairs and requires serial numbers; its window has passed. Arrives with a late
     * reason and confirms both chairs from their card.
     */
    private void confirmTheCombinedDiningChairsAt6014() {
        openStop(1, 3);
        device.menu("shipment_menu_arrive");
        device.tap("17", null);
        device.button("positive");
        cardActions("Dining chair");
        device.popup("item_card_menu_scan");
        device.type("edit", "2");
        device.button("positive");
    }

    /** Completes the stop from its items screen; any item conditions are as they are. */
    private void completeStop(String signedBy) {
        device.menu("item_menu_complete");
        device.button("positive");
        sign(signedBy);
    }

    /** From the acceptance screen: the customer signs. */
    private void sign(String signedBy) {
        device.tap("tapToSign", null);
        device.draw("signatureView");
        device.type("signedByEditView", signedBy);
        device.tap("Save", null);
        assertScreen(StopsActivity.class);
    }

    private void editDimensions() {
        device.tap("actionsButton", 0);
        device.popup("item_card_menu_edit_dimensions");
    }

    /** Opens the actions of the card that shows this text (the cards re-sort as items change). */
    private void cardActions(String shown) {
        int button = -1;
        for (String line : device.screen().split("\n")) {
            if (line.contains("#actionsButton")) {
                button++;
            } else if (line.trim().endsWith(" " + shown) && button >= 0) {
                break;
            }
        }
        device.tap("actionsButton", button);
    }

    /** Picks the condition type at this position of the picker (its header first). */
    private void addCondition(int position) {
        device.menu("add_item_condition");
        device.tap("exception_type_list", position);
    }

    /** A location set of the codes at these positions of the picker. */
    private void addLocationSet(int... positions) {
        device.menu("add_location_set");
        for (int position : positions) {
            device.item(position);
        }
        device.button("positive");
    }

    private String text(String id) {
        return ((TextView) device.find(id)).getText().toString();
    }

    private String string(int id, Object... args) {
        return device.app.getString(id, args);
    }

    // ---- helpers: the backend's data

    private JSONObject stop(long pKey) {
        return find("Stops", pKey);
    }

    private JSONObject shipment(long pKey) {
        return find("Shipments", pKey);
    }

    private JSONObject item(long pKey) {
        for (Object r : routes()) {
            for (Object s : (JSONArray) ((JSONObject) r).get("Shipments")) {
                for (Object i : list((JSONObject) s, "Items")) {
                    if (((Number) ((JSONObject) i).get("PKey")).longValue() == pKey) {
                        return (JSONObject) i;
                    }
                }
            }
        }
        return null;
    }

    private JSONObject find(String listName, long pKey) {
        for (Object r : routes()) {
            for (Object o : (JSONArray) ((JSONObject) r).get(listName)) {
                if (((Number) ((JSONObject) o).get("PKey")).longValue() == pKey) {
                    return (JSONObject) o;
                }
            }
        }
        return null;
    }

    private JSONArray routes() {
        return (JSONArray) ((JSONObject) ((JSONArray) backend.data.get("Contractors")).get(0)).get("Routes");
    }

    private static JSONArray list(JSONObject object, String key) {
        return object.get(key) == null ? new JSONArray() : (JSONArray) object.get(key);
    }

    /** Stop 6012 combines items; two folding chairs of one SKU (7116, 7117) show as one card. */
    @SuppressWarnings("unchecked")
    private void addTwoFoldingChairsCombinedAt6012() {
        ((JSONObject) stop(6012).get("Settings")).put("CanCombineItems", true);
        JSONArray items = (JSONArray) shipment(7012).get("Items");
        for (long key = 7116; key <= 7117; key++) {
            items.add(item(key, "CHR-FLD", "Folding chair"));
        }
    }

    @SuppressWarnings("unchecked")
    private static JSONObject item(long pKey, String sku, String description) {
        JSONObject item = new JSONObject();
        item.put("PKey", pKey);
        item.put("BarCode", "BC-" + pKey);
        item.put("Description", description);
        item.put("MasterBarCode", "");
        item.put("Quantity", 1L);
        item.put("RequiresAssembly", false);
        item.put("StockKeepingUnit", sku);
        item.put("TrackingNumber", "TRK-" + pKey);
        return item;
    }

    /** The uploads the backend received on this path, in order. */
    private List<JSONObject> received(String path) {
        List<JSONObject> found = new ArrayList<>();
        for (Object o : backend.received) {
            if (path.equals(((JSONObject) o).get("Path"))) {
                found.add((JSONObject) o);
            }
        }
        return found;
    }
}
