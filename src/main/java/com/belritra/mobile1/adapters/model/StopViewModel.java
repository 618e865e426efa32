/*
 * Flattens a Stop and its Shipment into public display fields for one stop row. It works either
 * per stop or across a CombinedStop, where each model also gets the group's shared-address flag.
 * All fields are filled once at mapping time. Later, getCurrentEtaStatus reads the stored eta, and
 * compareTo orders models by drop-off sequence.
 */
package com.belritra.mobile1.adapters.model;

import com.belritra.mobile1.R;
import com.belritra.mobile1.framework.TimeIntervalUnit;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.CombinedStop;
import com.belritra.mobile1.model.PreCallStatus;
import com.belritra.mobile1.model.StopStatus;
import com.belritra.mobile1.model.data.Address;
import com.belritra.mobile1.model.data.EtaCurrentStatus;
import com.belritra.mobile1.model.data.Shipment;
import com.belritra.mobile1.model.data.Stop;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class StopViewModel implements Comparable<StopViewModel> {
    public long pKey;
    public String type;
    public StopStatus status;
    public boolean isPickup;
    public String formattedAddress;
    public String subAddress;
    public boolean hasEta;
    public boolean canUpdateEta;
    public boolean canShowEta;
    public String formattedEta;
    public String formattedServiceWindow;
    public String shipmentStatus;
    public boolean isEtaWithinCallingWindow;
    public boolean hasServices;
    public boolean hasExceptions;
    public boolean preCallDone;
    public String shipmentNumber;
    public int preCallIcon;
    //returns other shipper/ultimate consignee
    public String otherContactName;
    public boolean hasServiceWindow;
    public String contactName;
    /**
     * Boxed, and it stays null unless the model was built through the CombinedStop mapper.
     */
    public Boolean hasSameStopAddressNameForGroupStops;
    public String customerReference;
    public int pieceCount;
    public boolean hasAmountToCollect;
    public Date eta;
    public boolean isPreCallInitiated;
    public boolean isComplete;
    public Integer displaySequenceNumber;
    /**
     * Stays false unless the stop has both a service window and an ETA.
     */
    public boolean isTimeWithinServiceWindow;
    public boolean attemptFailed;

    public static List<StopViewModel> mapFrom(CombinedStop stops) {
        List<StopViewModel> models = new ArrayList<>();
        for (Stop stop : stops.getStops()) {
            StopViewModel model = StopViewModel.mapFrom(stop);
            // The group-level flag is copied onto every model so each row can read it on its own.
            model.hasSameStopAddressNameForGroupStops = stops.hasSameStopAddressNameForGroupStops;
            models.add(model);
        }
        return models;
    }

    public static StopViewModel mapFrom(Stop stop) {
        StopViewModel model = new StopViewModel();
        Shipment shipment = stop.getShipment();
        // The counterpart contact is the ultimate consignee for a pickup and the original shipper
        // otherwise; it feeds otherContactName.
        Address contactAddress = stop.isPickup() ? shipment.getUltimateConsignee() : shipment.getOriginalShipper();
        Address stopAddress = stop.getAddress();
        String formattedETA = stop.getFormattedEta();
        StopStatus stopStatus = stop.getStatus();

        model.pKey = stop.pKey;
        model.status = stopStatus;
        model.type = stop.type.toString();
        model.isPickup = stop.isPickup();
        // A missing stop address shows the placeholder "<<error>>" here and in contactName, while
        // subAddress falls back to an empty string.
        model.formattedAddress = stopAddress == null ? "<<error>>" : stopAddress.getFormattedAddress();

        model.subAddress = stopAddress == null ? "" : stopAddress.name;
        model.shipmentNumber = shipment.number;

        model.contactName = stopAddress == null ? "<<error>>" : stopAddress.name;
        model.formattedServiceWindow = stop.getFormattedServiceWindow();
        model.shipmentStatus = shipment.getStatusCode();
        model.eta = stop.getEta();
        model.hasEta = model.eta != null;
        model.formattedEta = formattedETA;
        // Only a pending stop lets the ETA be changed, and canShowEta holds when an ETA exists or
        // can be entered.
        model.canUpdateEta = stopStatus == StopStatus.Pending;
        model.canShowEta = model.hasEta || model.canUpdateEta;
        // Counts as done for any status other than NotDone, or when a manual pre-call was made
        // even though the status is NotDone.
        model.preCallDone = stop.preCallStatus != PreCallStatus.NotDone || stop.isManualPreCallMade();
        model.preCallIcon = getPreCallIcon(stop);
        model.hasExceptions = stop.hasExceptions();
        model.hasServices = stop.hasServices();
        model.isEtaWithinCallingWindow = stop.isEtaWithinCallingWindow();
        model.hasAmountToCollect = stop.hasAmountToCollect();
        model.isPreCallInitiated = stop.isPreCallInitiated();
        model.customerReference = shipment.reference;
        model.pieceCount = stop.getTotalItemCount();
        model.otherContactName = contactAddress == null ? "" : contactAddress.name;
        model.isComplete = stopStatus == StopStatus.Completed;
        model.hasServiceWindow = stop.hasServiceWindow();
        model.attemptFailed = stop.hasAttemptFailed();
        model.displaySequenceNumber = stop.getDropOffSequence();

        // Builds today's date carrying the ETA's hour and minute, so only the time of day is
        // tested against the window; an ETA of 14:05 on another day is checked as 14:05 today.
        if (model.hasServiceWindow && model.hasEta)
        {
            Calendar selectedEtaTime = Calendar.getInstance();
            Calendar etaTime = Calendar.getInstance();
            etaTime.setTime(model.eta);
            selectedEtaTime.set(Calendar.HOUR_OF_DAY, etaTime.get(Calendar.HOUR_OF_DAY));
            selectedEtaTime.set(Calendar.MINUTE, etaTime.get(Calendar.MINUTE));

            model.isTimeWithinServiceWindow = stop.isTimeWithinServiceWindow(selectedEtaTime);
        }

        return model;
    }

    private static int getPreCallIcon(Stop stop) {
        // Only InComplete gets the no-pre-call drawable; every other status, NotDone included,
        // gets the pre-call one.
        return stop.preCallStatus == PreCallStatus.InComplete ? R.drawable.noprecall : R.drawable.precall;
    }

    public EtaCurrentStatus getCurrentEtaStatus() {
        final Date now = Calendar.getInstance().getTime();
        // A past ETA is InPast; otherwise a minute difference of 30 or less gives
        // ThirtyMinutesAhead, and a larger one gives InFuture. It reads eta directly, so it is
        // meant for models where hasEta is true.
        return eta.before(now) ? EtaCurrentStatus.InPast :
                (Utility.getTimeDifference(eta, now, TimeIntervalUnit.Minutes) <= 30 ? EtaCurrentStatus.ThirtyMinutesAhead : EtaCurrentStatus.InFuture);
    }

    @Override
    public int compareTo(StopViewModel another) {
        // The direction follows this model's isPickup: pickups sort by descending sequence (3, 2,
        // 1) and other stops ascending (1, 2, 3).
        return isPickup ? another.displaySequenceNumber.compareTo(this.displaySequenceNumber) : this.displaySequenceNumber.compareTo(another.displaySequenceNumber);
    }
}
