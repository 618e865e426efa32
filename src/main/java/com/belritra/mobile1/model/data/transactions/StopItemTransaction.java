/*
 * Tracks, per stop and shipment item, how many units were scanned, where the device was, the
 * pallet and the serial number. mapFrom makes each new row Pending with a zero count. scan,
 * scanWith and unScan change the count, stamp the location and time, and save at once, while the
 * pallet helpers set or clear PalletId for many rows at a time. Rows tied to a request id are
 * later marked Processed, or deleted if their stop no longer exists, and Processed rows can be
 * purged. toJson and toStopJson build the item and stop payloads.
 */
package com.belritra.mobile1.model.data.transactions;

import android.location.Location;
import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.belritra.mobile1.framework.GeoLocationLocator;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.TransactionStatus;
import com.belritra.mobile1.model.data.ShipmentItem;
import com.belritra.mobile1.model.data.Stop;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "StopItemTransactions")
public class StopItemTransaction extends BaseTransaction
{
    /**
     * Leaves every column at its default value. The other constructor fills them in.
     */
    public StopItemTransaction()
    {
    }

    public StopItemTransaction( ShipmentItem item, Stop stop )
    {
        // Fills the fields but does not save the row.
        mapFrom( item, stop );
    }

    /**
     * Starts with no scans and location 0,0, which toJson treats as no location.
     */
    private void mapFrom( ShipmentItem item, Stop stop )
    {
        stopPKey = stop.pKey;
        shipmentItemPKey = item.pKey;
        scannedQuantity = 0;
        latitude = 0;
        longitude = 0;
        transactionStatus = TransactionStatus.Pending;
        updatedOn = new Date();
    }

    public static boolean hasScannedItemAtStop( Long stopPKey )
    {
        // True once any item at the stop has a count above zero.
        return new Select( ).from( StopItemTransaction.class ).where( "StopPKey = ? AND ScannedQuantity > 0", stopPKey ).exists( );
    }

    /**
     * Returns null when there is no row for this item and stop.
     */
    public static StopItemTransaction getFor( Long shipmentItemPKey, Long stopPKey )
    {
        return new Select( ).from( StopItemTransaction.class )
                .where( "ShipmentItemPKey=? AND StopPKey=?", shipmentItemPKey, stopPKey )
                .executeSingle( );
    }

    /**
     * Gathers this item's rows at this stop plus its non-Pending rows at any stop, newest first.
     * Because of that filter, a Pending row can only belong to this stop.
     */
    public static StopItemTransaction getPalletIdFor( Long itemPKey, Long pKey )
    {
        List<StopItemTransaction> result = new Select( ).from( StopItemTransaction.class )
                .where( "ShipmentItemPKey=? AND (StopPKey=? OR TransactionStatus != ?)", itemPKey, pKey, TransactionStatus.Pending.name() )
                .orderBy( "UpdatedOn DESC" ).execute( );

        switch( result.size( ) )
        {
            case 0:
                return null;
            case 1:
                return result.get( 0 );
            default:
                boolean unScannedItemFoundInAnotherPallet = false;
                StopItemTransaction stopItemTransactionUnScanned = null;
                for( StopItemTransaction stopItemTransaction : result )
                {
                    // long is compared with Long by unboxing, so this is a value comparison, and a
                    // null pKey throws.
                    if( stopItemTransaction.stopPKey == pKey )
                    {
                        stopItemTransactionUnScanned = stopItemTransaction;
                    }

                    if( stopItemTransaction.isPending( ) )
                    {
                        unScannedItemFoundInAnotherPallet = true;
                        break;
                    }
                }

                // The loop stops at the newest Pending row, which is this stop's row, so that row
                // is returned. Example: with Processed at stop 8 (newer) and Pending at stop 3,
                // and pKey 3, the stop 3 row is returned. If neither were Pending, the stop 8 row
                // would be returned.
                return unScannedItemFoundInAnotherPallet ? stopItemTransactionUnScanned : result.get( 0 );
        }
    }

    public static void updatePalletId( Long pKey, Long itemPKey, String palletId )
    {
        // Expects a row to exist for the pair; getFor returns null otherwise.
        StopItemTransaction stopItemTransaction = getFor( itemPKey, pKey );
        stopItemTransaction.palletId = palletId;

        stopItemTransaction.save( );
    }

    public static boolean hasItemsInNewPallet( String value, Long pKey )
    {
        return new Select( ).from( StopItemTransaction.class ).where( "StopPKey=? AND PalletId=?", pKey, value ).exists( );
    }

    public static List<StopItemTransaction> getItemsInNewPallet( String value, Long pKey )
    {
        return new Select( ).from( StopItemTransaction.class ).where( "StopPKey=? AND PalletId=?", pKey, value ).execute( );
    }

    public static void removeFromPallet( Long pKey, String value )
    {
        // Clears PalletId to an empty string for all of the stop's rows in that pallet. Counts and
        // location are kept.
        new Update( StopItemTransaction.class ).set( "PalletId=?", "" ).where( "StopPKey=? AND PalletId=?", pKey, value ).execute( );
    }

    public static void unScanAndRemoveFromPallet( Long pKey, String value )
    {
        // Unlike removeFromPallet, this also resets the count and location, so these items report
        // NotDone.
        new Update( StopItemTransaction.class ).set( "ScannedQuantity = ?, PalletId = ?, Latitude = ?, Longitude = ?", 0, "", 0, 0 ).where( "StopPKey=? AND PalletId=?", pKey, value ).execute( );
    }


    /**
     * Sets the count outright, whereas scan adds one.
     */
    public void scanWith( long quantity )
    {
        updateLocation( );
        scannedQuantity = quantity;
        updatedOn = new Date( );
        save( );
    }

    public void scan( )
    {
        updateLocation( );
        scannedQuantity += 1;
        updatedOn = new Date( );
        save( );
    }

    private void updateLocation( )
    {
        // With no fix available, the previous coordinates are kept.
        Location location = GeoLocationLocator.getInstance( ).getLastKnownBestLocation( );
        if( location != null )
        {
            latitude = location.getLatitude( );
            longitude = location.getLongitude( );
        }
    }

    public void unScan( )
    {
        // There is no lower bound: calling this at 0 gives -1. Location is cleared only when the
        // count lands on exactly 0.
        scannedQuantity -= 1;
        if( scannedQuantity == 0 )
        {
            latitude = 0;
            longitude = 0;
        }
        updatedOn = new Date( );
        save( );
    }

    public static List<StopItemTransaction> getPendingForStop( Long pStopPKey )
    {
        return new Select( ).from( StopItemTransaction.class )
                .where( "TransactionStatus=? AND StopPKey = ?", TransactionStatus.Pending.name( ), pStopPKey )
                .execute( );
    }

    /**
     * Queued rows carrying this request id.
     */
    public static List<StopItemTransaction> getQueuedFor( long requestId )
    {
        return new Select( )
                .from( StopItemTransaction.class )
                .where( "RequestId=?"
                        + " AND TransactionStatus= ?", requestId, TransactionStatus.Queued.name() )
                .execute( );
    }

    public static void setAsProcessed( List<Long> itemPKeys, long requestId )
    {
        // The item keys are joined into the IN list as text. Both where calls apply, so a row must
        // match the request id and an item key.
        List<StopItemTransaction> data = new Select( ).from( StopItemTransaction.class ).where( "RequestId = ?", requestId ).where( String.format( "ShipmentItemPKey IN (%s)", TextUtils.join( ",", itemPKeys ) ) ).execute( );

        for( StopItemTransaction stopItemTransaction : data )
        {
            setProcessedOrDeleteIfOrphan( stopItemTransaction );
        }
    }

    private static void setProcessedOrDeleteIfOrphan( StopItemTransaction stopItemTransaction )
    {
        // check if stop is alive
        Stop stop = Stop.getByPKey( stopItemTransaction.stopPKey );
        // If the stop is gone, the row is deleted instead of being kept as Processed.
        if( stop == null )
        {
            stopItemTransaction.delete( );
        }
        else
        {
            stopItemTransaction.transactionStatus = TransactionStatus.Processed;
            stopItemTransaction.save( );
        }
    }

    /**
     * Takes every row with this request id, whatever its status.
     */
    public static void setAsProcessed( long requestId )
    {
        List<StopItemTransaction> data = new Select( ).from( StopItemTransaction.class ).where( "RequestId = ?", requestId ).execute( );

        for( StopItemTransaction stopItemTransaction : data )
        {
            setProcessedOrDeleteIfOrphan( stopItemTransaction );
        }
    }

    public static void setAsProcessedForStop( Long stopPKey )
    {
        // A bulk update of all the stop's rows, whatever their status, with no check that the stop
        // still exists.
        new Update( StopItemTransaction.class )
                .set( "TransactionStatus=?", TransactionStatus.Processed.name( ) )
                .where( "StopPKey = ?", stopPKey )
                .execute( );
    }

    /**
     * whereClause is raw SQL added to the Processed filter, so only Processed rows can match.
     */
    public static void deleteProcessedTransactionsWhere( String whereClause )
    {
        new Delete( )
                .from( StopItemTransaction.class )
                .where( "TransactionStatus = ?", TransactionStatus.Processed.name( ) )
                .where( whereClause )
                .execute( );
    }


    public JSONObject toJson( ) throws JSONException
    {
        // Rejected wins over the count; otherwise a count of 0 gives NotDone and any other count
        // gives Done, e.g. 2 gives Done. org.json drops a key whose value is null, so zero
        // coordinates are left out.
        return new JSONObject( )
                .put( "ItemPKey", shipmentItemPKey )
                .put( "Status", ShipmentItem.getByPKey( shipmentItemPKey ).isRejected( ) ? "Rejected" : (scannedQuantity == 0 ? "NotDone" : "Done") )
                .put( "Timestamp", Utility.getTimestampFrom( updatedOn ) )
                .put( "SerialNumber", serialNumber)
                .put( "Latitude", latitude != 0 ? latitude : null )
                .put( "Longitude", longitude != 0 ? longitude : null );
    }

    /**
     * The caller supplies the items array, e.g. built from toJson of each row.
     */
    public static JSONObject toStopJson( Stop pStop, JSONArray pItemsArray ) throws JSONException
    {
        return new JSONObject( )
                .put( "DriverId", Settings.getInstance( ).getDriverId( ) )
                .put( "LocationId", pStop.locationId )
                .put( "StopPKey", pStop.pKey )
                .put( "Items", pItemsArray );
    }

    public static void updateItemSerialNumber( Long stopPkey, Long itemPkey, String barCode )
    {

        // Expects a row for the pair; getFor returns null otherwise.
        StopItemTransaction itemTransaction = StopItemTransaction.getFor( itemPkey, stopPkey );
        itemTransaction.serialNumber = barCode;
        itemTransaction.save( );
    }

    /**
     * Runs one query per stop key and adds the results together. A serial number that is NULL or
     * empty counts as missing.
     */
    public static List<StopItemTransaction> getItemWithoutSerialNumber( List<Long> pKeys )
    {
        List<StopItemTransaction> stopItemTransactions = new ArrayList<>( );

        for( Long pKey : pKeys )
        {
            stopItemTransactions.addAll(
                    new Select( )
                            .from( StopItemTransaction.class )
                            .where( "StopPKey = ? AND (SerialNumber is NULL or SerialNumber = ?)", pKey, "" )
                            .execute( ) );
        }
        return stopItemTransactions;
    }


    @Column(name = "ShipmentItemPKey")
    public long shipmentItemPKey;

    @Column(name = "ScannedQuantity")
    public long scannedQuantity;

    @Column(name = "PalletId")
    public String palletId;

    @Column(name = "Latitude")
    public double latitude;

    @Column(name = "Longitude")
    public double longitude;

    /**
     * Links rows to a request in getQueuedFor and setAsProcessed.
     */
    @Column(name = "RequestId")
    public long requestId;

    @Column(name = "UpdatedOn")
    public Date updatedOn;

    @Column(name = "StopPKey")
    public long stopPKey;

    @Column(name = "SerialNumber")
    public String serialNumber;

}
