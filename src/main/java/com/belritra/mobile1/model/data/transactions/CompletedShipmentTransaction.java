/*
 * Keeps one summary row per completed stop for the driver's completed-shipment list. createFor
 * fills it from the stop, its route, address and shipment, and the static helpers list routes,
 * mark rows Processed or Failed, count rows, and delete rows older than today. Rows carry a
 * day-only date, so the daily cleanup compares whole days.
 */
package com.belritra.mobile1.model.data.transactions;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.TransactionStatus;
import com.belritra.mobile1.model.data.Route;
import com.belritra.mobile1.model.data.Service;
import com.belritra.mobile1.model.data.Stop;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Table(name = "CompletedShipmentTransactions")
public class CompletedShipmentTransaction extends BaseTransaction
{
    @Column(name = "StopPKey")
    public Long stopPKey;

    @Column(name = "AddedOn")
    public Date addedOn;

    @Column(name = "DriverId")
    public String driverId;

    @Column(name = "RouteId")
    public String routeId;

    @Column(name = "ContactName")
    public String contactName;

    @Column(name = "ContactAddress")
    public String contactAddress;

    @Column(name = "PieceCount")
    public int pieceCount;

    @Column(name = "ServiceCount")
    public int serviceCount;

    @Column(name = "ShipmentNumber")
    public String shipmentNumber;

    public static List<CompletedShipmentTransaction> getForDriver(String routeId, String driverId)
    {
        return new Select().from(CompletedShipmentTransaction.class).where("RouteId = ? and DriverId = ?", routeId, driverId).execute();
    }

    public static CompletedShipmentTransaction getForStop(Long stopPKey)
    {
        return new Select().from(CompletedShipmentTransaction.class).where("StopPKey = ?", stopPKey).executeSingle();
    }

    public static void createFor(Stop stop)
    {
        // An existing row for the stop is reused and overwritten, so completing a stop again
        // updates that row instead of adding another.
        CompletedShipmentTransaction transaction = CompletedShipmentTransaction.getForStop(stop.pKey);
        if (transaction == null)
        {
            transaction = new CompletedShipmentTransaction();
        }
        transaction.stopPKey = stop.pKey;
        // Time is stripped so that deleteOld keeps everything added today.
        transaction.addedOn = Utility.getDateWithoutTime(new Date());
        transaction.routeId = Route.getByPKey(stop.getRoutePKey()).routeId;
        transaction.contactName = stop.getAddress().name;
        // Status goes back to Pending even when the reused row was already Processed, so it counts
        // as pending again.
        transaction.transactionStatus = TransactionStatus.Pending;
        transaction.contactAddress = stop.getAddress().getFormattedAddress();
        transaction.shipmentNumber = stop.getShipment().number;
        transaction.driverId = Settings.getInstance().getDriverId();
        // Piece count is the number of items on the shipment.
        transaction.pieceCount = stop.getShipment().getItems().size();
        transaction.serviceCount = getServiceCount(stop);

        // Nothing is written until this single save.
        transaction.save();
    }

    private static int getServiceCount(Stop stop)
    {
        // Sums services over every stop that shares this stop's shipment; stops with 2 and 1
        // services give 3.
        int serviceCount = 0;
        for (Stop shipmentStop : Stop.getStopsByShipmentPKey(stop.shipmentPKey))
        {
            serviceCount += Service.getForStop(shipmentStop).size();
        }
        return serviceCount;
    }

    public static List<String> getRoutesForDriver(String driverId)
    {
        // Ordering by RouteId lets the loop drop duplicates by comparing only with the previous
        // id: A, A, B gives [A, B].
        List<CompletedShipmentTransaction> transactions = new Select().
                from(CompletedShipmentTransaction.class).
                where("DriverId = ?", driverId).orderBy("RouteId").execute();

        ArrayList<String> distinctRoutes = new ArrayList<String>();
        String lastRouteId = "";
        for (CompletedShipmentTransaction transaction : transactions)
        {
            if (!lastRouteId.equals(transaction.routeId))
            {
                distinctRoutes.add(transaction.routeId);
                lastRouteId = transaction.routeId;
            }
        }
        return distinctRoutes;
    }

    public static void deleteOld()
    {
        List<CompletedShipmentTransaction> transactions = new Select().from(CompletedShipmentTransaction.class).execute();
        Date today = new Date();
        for (CompletedShipmentTransaction transaction : transactions)
        {
            // Any row added on an earlier day is deleted whatever its status, one row at a time.
            if (Utility.isDateBefore(Utility.getDateWithoutTime(transaction.addedOn), Utility.getDateWithoutTime(today)))
            {
                transaction.delete();
            }
        }
    }

    public static void markProcessed(List<Long> stopPKeys)
    {
        // Keys are joined into the SQL text: [4, 9] gives StopPKey in(4, 9).
        List<CompletedShipmentTransaction> transactions = new Select().
                from(CompletedShipmentTransaction.class).
                where("StopPKey in(" + TextUtils.join(", ", stopPKeys) + ")").execute();

        for (CompletedShipmentTransaction transaction : transactions)
        {
            transaction.transactionStatus = TransactionStatus.Processed;
            transaction.save();
        }
    }

    public static void markFailed(Long stopPKey)
    {
        CompletedShipmentTransaction transaction = new Select().
                from(CompletedShipmentTransaction.class).
                where("StopPKey = ?", stopPKey).executeSingle();

        // An unknown stop is ignored.
        if (transaction != null)
        {
            transaction.transactionStatus = TransactionStatus.Failed;
            transaction.save();
        }
    }

    public static int getTotalCount(String driverId)
    {
        // Counts all of the driver's rows across routes and statuses.
        return new Select().from(CompletedShipmentTransaction.class).where("DriverId = ?", driverId).count();
    }
}
