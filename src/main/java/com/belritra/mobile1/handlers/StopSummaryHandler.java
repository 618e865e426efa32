/*
 * Routes taps on a stop summary to an action: the exceptions screen, an ETA update, map navigation
 * or help, and it can also show a stop's services in a dialog. Stops are loaded by primary key
 * through Stop.getByPKey. Screens are started with FLAG_ACTIVITY_NEW_TASK, so a plain Context can
 * launch them. The class keeps no state, so one instance can serve any number of taps.
 */
package com.belritra.mobile1.handlers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.activities.StopExceptionsActivity;
import com.belritra.mobile1.activities.UpdateEtaActivity;
import com.belritra.mobile1.adapters.HelpItemAdapter;
import com.belritra.mobile1.adapters.ServiceSummaryAdapter;
import com.belritra.mobile1.adapters.model.ServicesGroupViewModel;
import com.belritra.mobile1.controls.EtrackAlertDialogBuilder;
import com.belritra.mobile1.controls.StopSummaryView;
import com.belritra.mobile1.framework.AndroidUtils;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.data.Stop;

public class StopSummaryHandler {

    /**
     * Any type other than the three named ones, null included, falls through to the help dialog.
     */
    public void handle(Context context, long stopPKey, StopSummaryView.IStopItemTapListener.StopItemType itemType) {
        if (itemType == StopSummaryView.IStopItemTapListener.StopItemType.exceptions) {
            showExceptionsActivity(context, stopPKey);
        } else if (itemType == StopSummaryView.IStopItemTapListener.StopItemType.updateEta) {
            handleUpdateEta(context, stopPKey);
        } else if (itemType == StopSummaryView.IStopItemTapListener.StopItemType.navigate) {
            handleNavigate(context, stopPKey);
        } else
            showHelp(context);
    }

    private void handleNavigate(Context context, long stopPKey) {
        // Hands the stop's address to the map helper.
        AndroidUtils.showOnMap(context, Stop.getByPKey(stopPKey).getAddress());
    }

    public void handleUpdateEta(Context context, long stopPKey) {
        Stop stop = Stop.getByPKey(stopPKey);
        // If the pre-call was already made, the user must confirm before the ETA screen opens: Yes
        // opens it, and the neutral No closes the dialog.
        if (stop.isPreCallInitiated()) {
            displayEtaCallAlreadyMade(context, stop.pKey);
        } else
            showUpdateEtaScreen(context, stop.pKey);

    }

    private void displayEtaCallAlreadyMade(final Context context, final long stopPKey) {
        new EtrackAlertDialogBuilder(context)
                .setMessage(R.string.success_eta_already_made_message)
                .setNeutralButton(R.string.no, null)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showUpdateEtaScreen(context, stopPKey);
                    }
                }).show();
    }

    private void showUpdateEtaScreen(Context context, long stopPKey) {
        // FLAG_ACTIVITY_NEW_TASK is required when the given Context is not an Activity.
        context.startActivity(new Intent(context, UpdateEtaActivity.class)
                .putExtra("stopPKey", stopPKey)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }


    public void showExceptionsActivity(Context context, long stopPKey) {
        context.startActivity(new Intent(context, StopExceptionsActivity.class)
                .putExtra("stopPKey", stopPKey)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void showServices(Context context, IStop stop) {
        // Services are built into an expandable list that becomes the dialog's content view.
        ExpandableListView expandableListView = new ExpandableListView(context);
        final ServiceSummaryAdapter adapter = new ServiceSummaryAdapter();

        adapter.updateData(ServicesGroupViewModel.mapFrom(stop));
        expandableListView.setAdapter(adapter);
        expandableListView.setGroupIndicator(null);
        expandableListView.setChildIndicator(null);
        // Returning true consumes every group click, so groups cannot collapse; with the loop
        // below, all groups stay open.
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                return true;
            }
        });
        // Runs after setAdapter so the groups exist when they are expanded.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            expandableListView.expandGroup(i);
        }

        new EtrackAlertDialogBuilder(context)
                .setTitle(context.getString(R.string.services))
                .setPositiveButton(R.string.ok_button_text, null)
                .setView(expandableListView)
                .setCancelable(true)
                .show();

    }

    public void showHelp(Context context) {
        // Help rows come from HelpItemAdapter, with no click handler on the items.
        new EtrackAlertDialogBuilder(context)
                .setTitle("Help")
                .setPositiveButton(R.string.ok_button_text, null)
                .setAdapter(new HelpItemAdapter(), null)
                .show();
    }
}
