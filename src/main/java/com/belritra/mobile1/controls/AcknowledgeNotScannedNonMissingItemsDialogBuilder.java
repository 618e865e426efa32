/*
 * Builds a dialog for a stop that lists the items whose primary keys it is given, using the
 * missing-items layout with the scan-confirm banner and title. create() builds the dialog with an
 * OK button that has no listener, then registers a show listener. That listener binds the list
 * adapter and attaches the OK handler, which opens the stop's item screen and then dismisses. The
 * dialog field is set in create() and read by both helpers, so they only work after create() has
 * run.
 */
package com.belritra.mobile1.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.ItemToBeAcknowledgedAdapter;
import com.belritra.mobile1.handlers.StopHandler;
import com.belritra.mobile1.model.IStop;

import java.util.ArrayList;

public class AcknowledgeNotScannedNonMissingItemsDialogBuilder extends EtrackAlertDialogBuilder {

    private Activity activity;
    ArrayList<Long> itemsPKey;
    private IStop stop;
    private AlertDialog dialog;
    ItemToBeAcknowledgedAdapter itemToBeAcknowledgedAdapter;

    public AcknowledgeNotScannedNonMissingItemsDialogBuilder(Activity activity,
            ArrayList<Long> itemsToAcknowledgeMissing, IStop stop) {

        super(activity);
        this.activity = activity;
        this.itemsPKey = itemsToAcknowledgeMissing;
        this.stop = stop;
    }

    @Override
    public AlertDialog create() {

        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.missing_items_dialog, null);

        ((TextView) view.findViewById(R.id.banner_text)).setText(R.string.scan_confirm_dialog_banner);

        setTitle(activity.getString(R.string.scan_confirm_dialog_title))
                .setView(view)
                .setPositiveButton(R.string.ok_button_text, null);

        dialog = super.create();

        // List binding and button lookup wait for onShow because an AlertDialog's buttons are not
        // available until the dialog has been shown.
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {

                initializeUI();
                setButtonCallBack(dialog);
            }
        });

        return dialog;
    }

    private void setButtonCallBack(final AlertDialog dialog) {

        final StopHandler stopHandler = new StopHandler(activity, stop);

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Navigation comes before dismiss; the StopHandler is built each time
                        // setButtonCallBack runs, from the same activity and stop.
                        stopHandler.navigateToItemScreen();
                        dialog.dismiss();
                    }
                });
    }

    private void initializeUI() {

        // A new adapter is made on every show, so the list reflects itemsPKey at that moment.
        itemToBeAcknowledgedAdapter = new ItemToBeAcknowledgedAdapter(this.itemsPKey, this.stop);
        ListView itemToBeConfirm = ((ListView) dialog.findViewById(R.id.missing_items_list));
        itemToBeConfirm.setAdapter(itemToBeAcknowledgedAdapter);
    }
}
