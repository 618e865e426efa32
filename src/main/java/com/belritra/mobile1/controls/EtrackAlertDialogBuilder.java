package com.belritra.mobile1.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Alert dialog builder used across the app. It keeps the dialog that create() built, so an
 * OnShowListener set after create() still reaches that dialog.
 */
public class EtrackAlertDialogBuilder extends AlertDialog.Builder {

    private AlertDialog dialog;
    private DialogInterface.OnShowListener onShowListener;

    public EtrackAlertDialogBuilder(Context context) {
        super(context);
    }

    @Override
    public AlertDialog create() {
        dialog = super.create();
        if (onShowListener != null) {
            dialog.setOnShowListener(onShowListener);
        }
        return dialog;
    }

    /**
     * Set before create(), the listener is applied by create(); set after it, the listener goes
     * straight to the dialog already built.
     */
    public void setOnShowListener(DialogInterface.OnShowListener listener) {
        onShowListener = listener;
        if (dialog != null) {
            dialog.setOnShowListener(listener);
        }
    }
}
