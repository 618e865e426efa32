/*
 * Builds the confirm-missing-items dialog: a banner, a list of the stop's items, and Complete and
 * Back buttons. create lays out the view and builds the dialog. When the dialog is shown, the
 * buttons are bound to a StopHandler and the list gets a fresh adapter, and the Complete handler
 * reads the selection from that adapter. Each button does its work and then dismisses the dialog
 * itself.
 */
package com.belritra.mobile1.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.ConfirmMissingItemAdapter;
import com.belritra.mobile1.handlers.StopHandler;
import com.belritra.mobile1.model.IStop;

public class ConfirmMissingItemsAlertDialogBuilder extends EtrackAlertDialogBuilder {
    private Activity activity;
    private ConfirmMissingItemAdapter confirmMissingItemAdapter;
    private AlertDialog dialog;
    private IStop stop;
    public ConfirmMissingItemsAlertDialogBuilder(Activity activity, IStop iStop) {
        super(activity);
        this.activity = activity;
        this.stop = iStop;
    }

    @Override
    public AlertDialog create() {
        View view = activity.getLayoutInflater().inflate(R.layout.missing_items_dialog, null);
        ((TextView)view.findViewById(R.id.banner_text)).setText(R.string.confirm_missing_item_dialog_banner_text);
        // The buttons get null listeners here. The real handlers are attached after show, when
        // getButton can return them, and replacing the click listener removes the automatic
        // dismiss.
        setTitle(activity.getString(R.string.confirm_missing_item_title)).setView(view)
                .setPositiveButton(R.string.COMPLETE, null)
                .setNegativeButton(R.string.BACK, null);
        dialog = super.create();
        // Set after super.create(), the listener goes on to the dialog already built; buttons and
        // list are wired when it fires.
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                // Uses the stored dialog rather than the parameter. The buttons are wired before
                // the list adapter exists, which works because the Complete handler reads the
                // adapter only when clicked.
                setButtonsCallBack(ConfirmMissingItemsAlertDialogBuilder.this.dialog);
                initializeUI();
            }
        });
        return dialog;
    }

    private void initializeUI() {
        confirmMissingItemAdapter = new ConfirmMissingItemAdapter(stop);
        ListView missingItemsList = (ListView) dialog.findViewById(R.id.missing_items_list);
        missingItemsList.setAdapter(confirmMissingItemAdapter);
    }

    /**
     * Complete sends the selected and unselected item keys to handleMissingItemResponse; Back goes
     * to the item screen.
     */
    private void setButtonsCallBack(final AlertDialog mDialog) {
        final StopHandler stopHandler = new StopHandler(activity, stop);
        mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopHandler.handleMissingItemResponse(confirmMissingItemAdapter.getSelectedItemsPKey(), confirmMissingItemAdapter.getUnselectedItemsPKey());
                mDialog.dismiss();
            }
        });

        mDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopHandler.navigateToItemScreen();
                mDialog.dismiss();
            }
        });

    }
}
