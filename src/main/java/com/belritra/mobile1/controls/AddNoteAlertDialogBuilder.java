/*
 * Shows a note entry dialog for a stop and, on Save, records the text as a customer-support note
 * transaction stamped with the current time. The Save handler is attached in the show listener
 * because the buttons are not available earlier.
 */
package com.belritra.mobile1.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.belritra.mobile1.R;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.data.transactions.NoteTransaction;

import java.util.Date;

public class AddNoteAlertDialogBuilder extends EtrackAlertDialogBuilder {

    private Activity mActivity;
    private long stopPKey;

    public AddNoteAlertDialogBuilder(Activity activity, long stopPKey) {

        super(activity);
        mActivity = activity;
        this.stopPKey = stopPKey;
    }

    public AlertDialog create() {

        // Cancel keeps its null listener, so it only closes the dialog; setCancelable(false)
        // blocks back and outside taps.
        setTitle(R.string.title_activity_add_note).setView(mActivity.getLayoutInflater().inflate(R.layout.activity_add_note,
                null)).setCancelable(false).setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string.cancel, null);

        final AlertDialog dialog = super.create();

        setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialogInterface) {

                setButtonsCallback(dialog);
            }
        });

        return dialog;
    }

    public void setButtonsCallback(final AlertDialog dialog) {

        // Replacing the positive button's listener turns off its automatic dismiss. An empty note
        // therefore leaves the dialog open with a toast, and only a valid note is saved and closes
        // it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EditText noteEditText = ((EditText) dialog.findViewById(R.id.noteEditText));
                String note = noteEditText.getText().toString();

                boolean noteIsValid = true;
                if (Utility.isNullOrEmpty(note)) {
                    noteIsValid = false;

                    Utility.showShortToast(mActivity, mActivity.getResources().getString(R.string.add_note_validation_message));
                }

                if (noteIsValid) {
                    saveNote(note);
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * With a stopPKey of 0 nothing is saved and no message is shown, but the dialog still closes.
     */
    private void saveNote(String note) {

        if (stopPKey != 0) {
            NoteTransaction.createCustomerSupportNote(stopPKey, note, new Date());
        }


    }


}
