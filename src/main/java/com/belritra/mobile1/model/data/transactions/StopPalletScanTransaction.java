/*
 * Records each pallet scan at a stop as its own Pending row with the scan time. scanPallet adds a
 * new row on every call, so scanning a pallet again adds another row. The queries look up a scan
 * by stop and pallet and compare scans with StopPalletTransaction rows. The deletes remove scans
 * by stop and pallet, or by a caller's clause.
 */
package com.belritra.mobile1.model.data.transactions;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.belritra.mobile1.model.TransactionStatus;
import com.belritra.mobile1.model.data.Stop;

import java.util.Date;

@Table(name = "StopPalletScanTransactions")
public class StopPalletScanTransaction extends BaseTransaction
{
    /**
     * No check for an earlier scan of the same pallet at this stop.
     */
    public static void scanPallet( Stop stop, String pallet )
    {
        StopPalletScanTransaction stopPalletTransaction = new StopPalletScanTransaction( );
        stopPalletTransaction.stopPKey = stop.pKey;
        stopPalletTransaction.palletId = pallet;
        stopPalletTransaction.updatedOn = new Date( );
        stopPalletTransaction.transactionStatus = TransactionStatus.Pending;
        stopPalletTransaction.save( );
    }

    public static boolean hasScannedSealedPallets( Long stopPKey )
    {
        // The left join keeps scans that have no StopPalletTransaction row with the same pallet
        // and stop, and pallet.Id IS NULL keeps only those. So the result is true when a pallet
        // scanned here has no such row.
        return new Select( ).from( StopPalletScanTransaction.class ).as("scan")
                .leftJoin( StopPalletTransaction.class).as( "pallet" ).on( "scan.PalletId = pallet.PalletId AND scan.StopPKey = pallet.StopPKey" )
                .where( "scan.StopPKey=? AND pallet.Id IS NULL", stopPKey )
                .exists( );
    }

    public static StopPalletScanTransaction getFor( Long stopPKey, String pallet )
    {
        // Exact match on PalletId, case-sensitive, unlike isScanned.
        return new Select( )
                .from( StopPalletScanTransaction.class )
                .where( "StopPKey=? AND PalletId=?", stopPKey, pallet )
                .executeSingle( );
    }

    /**
     * Removes every scan row for this pallet at the stop, duplicates included.
     */
    public static void deletePalletAtStop( String pallet, Long stopPKey )
    {
        new Delete()
                .from( StopPalletScanTransaction.class )
                .where( "StopPKey=? AND PalletId=?", stopPKey, pallet )
                .execute();
    }

    public static boolean isScanned( Long stopPKey, String palletId )
    {
        // Both sides are lowercased, so "P1" matches "p1". A null palletId throws.
        return new Select()
                .from( StopPalletScanTransaction.class )
                .where( "StopPKey=? AND LOWER(PalletId)=?", stopPKey, palletId.toLowerCase() )
                .exists();
    }

    public static void deleteWhere( String whereClause )
    {
        // whereClause is raw SQL and is used as the only filter.
        new Delete()
                .from( StopPalletScanTransaction.class )
                .where( whereClause )
                .execute();
    }

    @Column(name = "PalletId")
    public String palletId;

    @Column(name = "StopPKey")
    public long stopPKey;

    @Column(name = "UpdatedOn")
    public Date updatedOn;
}
