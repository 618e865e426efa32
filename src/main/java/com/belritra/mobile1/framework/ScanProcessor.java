/*
 * Validates and records barcode scans of shipment items and pallets at delivery stops.
 * scanWithBarcode tries item matches across every stop of the given IStop first, then a pallet
 * match, and only when both fail works out which failure message to return. Recording a scan
 * updates or creates the StopItemTransaction for that item and stop, clears any missing-item
 * condition for the item at the stop's location, and may mark the stop as arrived through
 * StopService. canCreateItem and canCreatePallet only check a barcode and record nothing.
 */
package com.belritra.mobile1.framework;

import com.belritra.mobile1.R;
import com.belritra.mobile1.activities.ETrackApp;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.ScanResults;
import com.belritra.mobile1.model.data.ShipmentItem;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.transactions.ShipmentItemConditionTransaction;
import com.belritra.mobile1.model.data.transactions.StopItemTransaction;
import com.belritra.mobile1.model.data.transactions.StopPalletScanTransaction;
import com.belritra.mobile1.services.StopService;

import java.util.ArrayList;
import java.util.List;

public class ScanProcessor {

	/**
	 * Checks run in order and the first hit decides the message: an empty barcode, a barcode the
	 * shipment's line items can scan with, a pallet on this stop, then a barcode anywhere on the
	 * route; success comes only when none match.
	 */
	public static ScanResults canCreateItem(String barcode, Stop stop) {
		ScanResults scanResults;
		if (Utility.isNullOrEmpty(barcode)) {
			scanResults = ScanResults.failure(R.string.invalid_barcode_scan_title);
		} else if (stop.getShipment().canScanItemWith(barcode)) {
			scanResults = ScanResults.failure(R.string.barcode_present_in_line_items_message);
		} else if (stop.isPalletPresentOnStop(barcode)) {
			scanResults = ScanResults.failure(R.string.barcode_present_in_shipment_message);
		} else if (stop.isBarcodePresentOnRoute(barcode)) {
			scanResults = ScanResults.failure(R.string.item_already_present_on_route_message);
		} else {
			scanResults = ScanResults.success();
		}
	
		return scanResults;
	}
	
	/**
	 * Every canCreateItem check runs first and its failure is kept; only when it passes is a
	 * barcode that is already a pallet on the route also rejected.
	 */
	public static ScanResults canCreatePallet(String barcode, Stop stop) {
		ScanResults scanResults = canCreateItem(barcode, stop);
		if (!scanResults.isFailure()) {
			if (stop.isPalletPresentOnRoute(barcode)) {
				scanResults = ScanResults.failure(R.string.barcode_present_in_route_message);
			} else {
				scanResults = ScanResults.success();
			}
		}
		return scanResults;		
	}

	/**
	 * The result depends on how many items the scan recorded: more than one gives a
	 * multiple-quantity success, exactly one a single-quantity success carrying the item and its
	 * stop from the group, and zero falls back to a pallet scan. For example, a barcode matching
	 * two items returns successWithMultipleQuantity(2).
	 */
	public static ScanResults scanWithBarcode(String barcode, IStop stop) {
		ScanResults scanResults;
		if (Utility.isNullOrEmpty(barcode)) {
			scanResults = ScanResults.failure(R.string.invalid_barcode_scan_title);
		} else {
			List<ShipmentItem> scannedItems = actuallyScanWithBarcode(barcode, stop);
			int scannedItemsCount = scannedItems.size();
			if (scannedItemsCount > 1) {
				scanResults = ScanResults.successWithMultipleQuantity(scannedItemsCount);
			} else if (scannedItemsCount == 1) {
				ShipmentItem item = scannedItems.get(0);
				scanResults = ScanResults.successWithSingleQuantity(item.getStopFromGroup(stop), item);
			} else {
				scanResults = scanPallet(barcode, stop);
				// A failed pallet scan is replaced by the more specific failure message from
				// getScanFailureResults.
				if (!scanResults.isSuccess()) {
					scanResults = getScanFailureResults(barcode, stop);
				}
			}
		}
		return scanResults;

	}

	/**
	 * Adds one unit unless the item is already at full quantity, then marks the stop arrived when
	 * allowed.
	 */
	public static void scanItem(Stop stop, ShipmentItem item) {
		actuallyScanItemAtStop(stop, item);
		actuallyArriveAtStop(stop);
	}
	
	/**
	 * Arrival is attempted once after all items, not once per item.
	 */
	public static void scanItem(Stop stop, List<ShipmentItem> items) {
		for (ShipmentItem item : items) {
			actuallyScanItemAtStop(stop, item);
		}
		actuallyArriveAtStop(stop);
	}
	
	public static void unScanItem(Stop stop, ShipmentItem item) {
		actuallyUnScanItemAtStop(stop, item);
	}

	public static void unScanItem(Stop stop, List<ShipmentItem> items) {
		for (ShipmentItem item : items) {
			actuallyUnScanItemAtStop(stop, item);
		}
	}
	
	/**
	 * Matches are collected from every stop of the group; arrival happens only if at least one
	 * item matched, so an unmatched barcode leaves the stop state unchanged.
	 */
	private static List<ShipmentItem> actuallyScanWithBarcode(String barcode, IStop iStop) {
		List<ShipmentItem> scannedItems = new ArrayList<>();
		for (Stop stop : iStop.getStops()) {
			scannedItems.addAll(actuallyScanBarcodeAtStop(barcode, stop));
		}
		
		if (scannedItems.size() > 0) {
			actuallyArriveAtStop(iStop);
		}
		
		return scannedItems;
	}
	/**
	 * Arrival is only requested when canUnArrive returns true.
	 */
	private static void actuallyArriveAtStop(IStop iStop) {
		if (iStop.canUnArrive()) {
		new StopService().arriveAtStop(iStop);
		}
	}
	/**
	 * Only items still to be scanned at this stop are examined, and combined items match on SKU
	 * alone. Each matching item is added to the list, so one barcode can record several items.
	 */
	public static List<ShipmentItem> actuallyScanBarcodeAtStop(String barcode, Stop stop) {
		List<ShipmentItem> scannedItems = new ArrayList<>();
		for (ShipmentItem item : stop.getShipment().getItemsToBeScanned(stop)) {
			if (item.isCombinedForStop(stop)) {
				if (item.matcheOnlySku(barcode)) {
					scanItem(scannedItems, stop, item, null);
				}
			} else {
				// A master barcode scans the item's full quantity at once
				if (item.matchesMasterBarcode(barcode)) {
					scanItem(scannedItems, stop, item, Long.valueOf(item.quantity.longValue()));
				} else if (item.matchesBarcode(barcode)) {
					scanItem(scannedItems, stop, item, null);
				}
			}
		}
		// The scan is logged even when nothing matched, with a count of zero.
		LogHelper.logScanEvent(stop.pKey, barcode, scannedItems.size());	

		return scannedItems;
	}
	
	/**
	 * Only the first stop whose pallet ID matches is handled, and a pallet already scanned there
	 * returns a plain failure without checking later stops. Otherwise each item in the pallet gets
	 * a transaction tagged with the pallet ID and its full quantity, arrival is attempted, and the
	 * success count is the pallet's item count.
	 */
	private static ScanResults scanPallet(String barcode, IStop iStop) {
		if (iStop.canHavePallets()) {
			for (Stop stop : iStop.getStops()) {
				String palletId = stop.getPalletIdIfPresent(barcode);
				if (palletId != null) {
					if (StopPalletScanTransaction.isScanned(stop.pKey, palletId)) {
						return ScanResults.failure();
					} else {
						StopPalletScanTransaction.scanPallet(stop, palletId);
						List<ShipmentItem> itemsInPallet = stop.getItemsInPallet(palletId);
						for (ShipmentItem item : itemsInPallet) {
							StopItemTransaction transaction = new StopItemTransaction(item, stop);
							transaction.palletId = palletId;
							transaction.scanWith(item.quantity.longValue());
							ShipmentItemConditionTransaction.deleteMissingItemConditionFor(item.pKey, stop.locationId);
						}
						LogHelper.logPalletScanEvent(stop.pKey, palletId);
						actuallyArriveAtStop(iStop);
						return ScanResults.success(itemsInPallet.size(),
								ETrackApp.getApp().getString(R.string.pallet_scanned, palletId), false);
					}
				}
			}
		}
		return ScanResults.failure();
	}

	/**
	 * When numberToScan is null the quantity passed is the current scannedQuantity plus one, so a
	 * transaction at 3 is scanned with 4.
	 */
	private static void scanItem(List<ShipmentItem> scannedItems, Stop currentStop, ShipmentItem item, Long numberToScan) {
		StopItemTransaction transaction = getStopItemTransactionFor(item, currentStop);
		numberToScan = numberToScan != null ? numberToScan : transaction.scannedQuantity + 1L;
		transaction.scanWith(numberToScan);
		ShipmentItemConditionTransaction.deleteMissingItemConditionFor(item.pKey, currentStop.locationId);
		scannedItems.add(item);
	}	

	private static void actuallyScanItemAtStop(Stop currentStop, ShipmentItem item) {
		LogHelper.logSingleItemScan(currentStop.pKey, item.pKey);	
		StopItemTransaction transaction = getStopItemTransactionFor(item, currentStop);
		// The cap keeps repeated calls from going past the item's quantity, and the missing-item
		// condition is cleared only when a unit is actually added.
		if (transaction.scannedQuantity < item.quantity.intValue()) {	
			transaction.scan();
			ShipmentItemConditionTransaction.deleteMissingItemConditionFor(item.pKey, currentStop.locationId);
		}
	}

	private static void actuallyUnScanItemAtStop(Stop currentStop, ShipmentItem item) {
		LogHelper.logUnScanUsingConfirmButton(currentStop.pKey, item.pKey);
		StopItemTransaction transaction = getStopItemTransactionFor(item, currentStop);
		// At one or fewer scanned units the transaction is deleted outright instead of being
		// decremented.
		if (transaction.scannedQuantity <= 1) {
			transaction.delete();
		} else {
			transaction.unScan();
		}
	}

	/**
	 * Item-level reasons come first; after them an already-scanned pallet, a match on an item at a
	 * stop that combines items, a barcode elsewhere on the route, and finally a generic unmatched
	 * message, so the result is never null.
	 */
	private static ScanResults getScanFailureResults(String barcode, IStop iStop) {
		ScanResults results = getScanFailureResultForItems(barcode, iStop);
		if (results == null) {
			if (iStop.canHavePallets() && iStop.isPalletScanned(barcode)) {
				results = ScanResults.partialSuccess(R.string.pallet_already_scanned);
			} else if (isBarcodePresentOnCombinedItemOfCurrentStop(barcode, iStop)) {
				results = ScanResults.failure(R.string.barcode_matches_on_combined_item);
			} else if(iStop.isBarcodePresentOnRoute(barcode)) {
				results = ScanResults.failure(R.string.item_already_present_on_route_message);
			}else {
				results = ScanResults.failure(R.string.unmatched_barcode_scan_title);
			}
		}
		return results;
	}

	/**
	 * True when any shipment item on any of the stops matches the barcode and that stop can
	 * combine items.
	 */
	private static boolean isBarcodePresentOnCombinedItemOfCurrentStop(String barcode, IStop iStop) {
		for(Stop stop: iStop.getStops()) {
			for (ShipmentItem item : stop.getShipment().getItems()) {
				if (item.matchesBarcode(barcode) && stop.canCombineItems()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns null when no item explains the failure. A fully scanned non-pallet item returns at
	 * once, while a pallet item only sets a flag, so a completely scanned match on a later stop
	 * still wins over the pallet message.
	 */
	private static ScanResults getScanFailureResultForItems(String barcode, IStop iStop) {
		boolean matchesPalletItem = false;
		List<Stop> stops = iStop.getStops();
		for (Stop stop : stops) {
			boolean canHavePalletItems = stop.canHavePallets();
			for (ShipmentItem item : stop.getShipment().getItems()) {
				if (item.canScanWith(barcode)) {
					if (canHavePalletItems && item.isInPallet(stop.pKey)) {
						matchesPalletItem = true;
					} else if (item.isCompletelyScanned(stop)) {
						return ScanResults.partialSuccess(R.string.item_already_scanned_title);
					}
				}
			}
		}
		return matchesPalletItem ? ScanResults.partialSuccess(R.string.pallet_item_scan) : null;
	}
	
	/**
	 * Reuses the stored transaction for this item and stop, or builds a new one when none exists.
	 */
	private static StopItemTransaction getStopItemTransactionFor(ShipmentItem item, Stop currentStop) {
		StopItemTransaction transaction = StopItemTransaction.getFor(item.pKey, currentStop.pKey);
		return transaction == null ? new StopItemTransaction(item, currentStop) : transaction;
	}

	public static boolean validateScanForLoadInOutEvent(String barcode, IStop iStop, int loadinOutEvent) {
		// 0 is the check-in event; anything else is checked against the check-out barcode
		if (loadinOutEvent == 0) {
			// Comparison ignores case; a null barcode would throw here, since equalsIgnoreCase is
			// called on it.
			return barcode.equalsIgnoreCase(iStop.checkinBarcode()); 
		}
		return barcode.equalsIgnoreCase(iStop.checkOutBarcode());
	}
}
