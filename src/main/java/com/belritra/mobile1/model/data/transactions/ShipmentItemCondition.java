/*
 * Base type for condition records on a shipment item; subclasses supply the images and location
 * codes. getFor merges two sources, the item's condition transactions and its processed
 * conditions, and drops processed entries that duplicate a transaction. The image helpers all go
 * through the subclass's getImages() and treat the first image as the main one. canDelete,
 * canAssociateImage and isMissingImage return false here, and subclasses may override them.
 */
package com.belritra.mobile1.model.data.transactions;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.ImageIdentifier;
import com.belritra.mobile1.model.data.ExceptionType;
import com.belritra.mobile1.model.data.ShipmentItem;
import com.belritra.mobile1.model.data.ShipmentItemConditionProcessed;
import com.belritra.mobile1.model.data.Stop;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class ShipmentItemCondition extends Model implements Comparable<ShipmentItemCondition> {

    @Column(name = "LocationId")
    public String locationId;

    @Column(name = "ShipmentItemPKey")
    public Long shipmentItemPKey;

    @Column(name = "SegmentAssociationPKey")
    public long segmentAssociationPKey;
    @Column(name = "ExceptionTypePKey")
    public Long exceptionTypePKey;

    @Column(name = "AddedOn")
    public Date addedOn;

    public ExceptionType getExceptionType() {
        return ExceptionType.getByPKey(this.exceptionTypePKey);
    }

    /**
     * Pairs each image row's Id with its file path, keeping the order from getImages().
     */
    public ArrayList<ImageIdentifier> getImagePaths() {
        List<ShipmentItemConditionImageTransaction> transactions = getImages();
        return new ArrayList<>(Stream.of(transactions)
                .map(x -> new ImageIdentifier(x.getId(), x.filePath))
                .collect(Collectors.toList()));
    }

    /**
     * True only when a first image exists and its file is still on disk; a row whose file has been
     * removed counts as no image.
     */
    public boolean hasImage() {
        String imageFilePath = getImageFilePath();
        return imageFilePath != null && new File(imageFilePath).exists();
    }

    public String getImageFilePath() {
        List<ShipmentItemConditionImageTransaction> images = getImages();
        if (images.size() == 0)
            return null;

        return images.get(0).filePath;
    }

    protected boolean isSameLocation(Stop stop) {
        return locationId.equalsIgnoreCase(stop.locationId);
    }

    public abstract String getLocationCodes();

    public boolean canDelete(Stop stop) {
        return false;
    }

    public ShipmentItem getShipmentItem() {
        return ShipmentItem.getByPKey(this.shipmentItemPKey);
    }

    /**
     * Compares in reverse order, so sorting puts the newest addedOn first: a condition added at
     * 10:05 sorts before one added at 09:30.
     */
    @Override
    public int compareTo(ShipmentItemCondition another) {
        return another.addedOn.compareTo(this.addedOn);
    }

    /**
     * Transactions come first in the result, followed by the processed conditions that no
     * transaction already represents.
     */
    public static List<ShipmentItemCondition> getFor(Long shipmentItemPKey) {
        List<ShipmentItemCondition> conditions = new ArrayList<>();
        List<ShipmentItemConditionTransaction> transactions = ShipmentItemConditionTransaction.getForItem(shipmentItemPKey);
        List<ShipmentItemConditionProcessed> processed = ShipmentItemConditionProcessed.getForItem(shipmentItemPKey);
        conditions.addAll(transactions);
        conditions.addAll(deDuplicateProcessedConditions(transactions, processed));

        return conditions;
    }

    public static List<ShipmentItemCondition> getFor(Long shipmentItemPKey, String[] locationIds) {
        List<ShipmentItemCondition> conditions = new ArrayList<>();
        List<ShipmentItemConditionTransaction> transactions = ShipmentItemConditionTransaction.getForLocations(shipmentItemPKey, locationIds);
        List<ShipmentItemConditionProcessed> processed = ShipmentItemConditionProcessed.getForLocations(shipmentItemPKey, locationIds);
        conditions.addAll(transactions);
        conditions.addAll(deDuplicateProcessedConditions(transactions, processed));

        return conditions;
    }

    /**
     * A processed entry is dropped when some transaction has the same exception type key and an
     * addedOn whose toString() text is equal, which compares to the second rather than the
     * millisecond. For example, a processed entry and a transaction that both have type 7 and are
     * stamped 09:30:15 count as one.
     */
    private static List<ShipmentItemCondition> deDuplicateProcessedConditions(List<ShipmentItemConditionTransaction> transactions, List<ShipmentItemConditionProcessed> processed) {
        List<ShipmentItemCondition> deDuplicatedConditions = new ArrayList<>();
        for(ShipmentItemConditionProcessed item: processed) {
            boolean isExistingTransaction = false;
            for(ShipmentItemConditionTransaction transaction: transactions) {
                if (item.exceptionTypePKey.longValue() == transaction.exceptionTypePKey.longValue()
                        && item.addedOn.toString().equals(transaction.addedOn.toString())) {
                    isExistingTransaction = true;
                    break;
                }
            }
            if(!isExistingTransaction) {
                deDuplicatedConditions.add(item);
            }
        }
        return deDuplicatedConditions;
    }

    public abstract List<ShipmentItemConditionImageTransaction> getImages();

    public boolean canAssociateImage(Stop stop, ExceptionType exceptionType) {
        return false;
    }

    /**
     * True when any condition reports a missing image; with the base isMissingImage() this stays
     * false unless a subclass overrides it.
     */
    public static boolean hasMissingImagesFor(List<ShipmentItemCondition> conditions) {
        return Stream.of(conditions).anyMatch(c -> ((ShipmentItemCondition) c).isMissingImage());
    }

    protected boolean isMissingImage() {
        return false;
    }

    /**
     * Joins the exception image directory with the default file name, so the same addedOn and item
     * key always yield the same path.
     */
    public static String getDefaultFilePath(Date addedOn, long shipmentItemPkey) {
        return Utility.Storage.getPath(Utility.Storage.getExceptionImageDirectory(), getDefaultFileName(addedOn, shipmentItemPkey));
    }

    /**
     * Builds "condition_<itemKey>$<formatted addedOn>.jpg", so item 42 gives a name starting
     * "condition_42$", with the $ separating the key from the date.
     */
    private static String getDefaultFileName(Date addedOn, long shipmentItemPkey) {
        return String.format("condition_%s$%s.jpg", shipmentItemPkey, Utility.fileDateFormat(addedOn));
    }

    /**
     * Returns null when the condition has no images and otherwise the first one, the same choice
     * getImageFilePath() makes.
     */
    public ShipmentItemConditionImageTransaction getImage() {
        List<ShipmentItemConditionImageTransaction> transactions = getImages();
        if (transactions.size() == 0) {
            return null;
        }
        return transactions.get(0);
    }
}
