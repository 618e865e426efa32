/*
 * Builds one group of recorded exceptions per child stop, labelled with the stop's shipment
 * number. mapFrom(IStop) asks mapFrom(Stop) for each child stop and keeps only non-null results,
 * so stops with no exceptions are left out. Each item copies the exception's id, type text,
 * location, time and image path, and records whether an image can still be added.
 */
package com.belritra.mobile1.adapters.model;

import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.data.ExceptionType;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.transactions.StopException;

import java.util.ArrayList;
import java.util.List;

public class StopExceptionGroupViewModel {
    public final List<StopExceptionItemViewModel> items = new ArrayList<>();
    public String shipmentNumber;

    public static List<StopExceptionGroupViewModel> mapFrom(IStop baseStop) {
        List<StopExceptionGroupViewModel> groupViewModels = new ArrayList<>();

        List<Stop> baseStops = baseStop.getStops();
        for (Stop stop : baseStops) {
            StopExceptionGroupViewModel stopExceptionGroupViewModel = mapFrom(stop);
            if (stopExceptionGroupViewModel != null) {
                groupViewModels.add(stopExceptionGroupViewModel);
            }
        }

        return groupViewModels;
    }

    public static StopExceptionGroupViewModel mapFrom(Stop stop) {
        List<StopException> stopExceptions = StopException.getFor(stop);
        // Null, not an empty group, signals a stop without exceptions; callers must check for it.
        if (stopExceptions.size() == 0) return null;

        StopExceptionGroupViewModel groupViewModel = new StopExceptionGroupViewModel();
        groupViewModel.shipmentNumber = stop.getShipment().number;

        // Read once per stop and applied to every exception in the group.
        boolean stopExceptionCanAddException = stop.canAddException();

        for (StopException stopException : stopExceptions) {
            StopExceptionItemViewModel itemViewModel = new StopExceptionItemViewModel();

            ExceptionType exceptionType = stopException.getExceptionType();
            String imagePath = stopException.getImageFilePath();
            itemViewModel.id = stopException.getId();
            // A missing exception type yields empty description and category strings.
            itemViewModel.exceptionTypeDescription = exceptionType == null ? "" : exceptionType.description;
            itemViewModel.exceptionCategory = exceptionType == null ? "" : exceptionType.category;
            itemViewModel.locationId = stopException.locationId;
            itemViewModel.addedOn = stopException.addedOn;
            // hasImage depends only on the path being non-null, so an empty path still counts as
            // an image.
            itemViewModel.hasImage = imagePath != null;
            itemViewModel.imageFilePath = imagePath;
            // canAddImage on the exception is consulted only when the stop allows adding
            // exceptions; otherwise the flag is false.
            itemViewModel.canAddImage = stopExceptionCanAddException ? stopException.canAddImage() : false;

            groupViewModel.items.add(itemViewModel);
        }

        return groupViewModel;
    }
}
