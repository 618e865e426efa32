/*
 * Builds a dialog around a number-only text field, with an OK button whose default click behaviour
 * is replaced once the dialog is shown. The replacement calls onCountEntered, which shows a toast
 * and leaves the dialog open for text outside 1 to maxCount, and otherwise dismisses the dialog
 * and passes the count to the listener. It relies on the parent builder keeping the dialog made by
 * create(), so the show listener set after super.create() reaches that same dialog.
 */
package com.belritra.mobile1.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.belritra.mobile1.R;
import com.belritra.mobile1.framework.Utility;

/**
 * Asks for a count from 1 to maxCount and hands it to the listener. The dialog stays open until a
 * count in that range is entered or it is cancelled.
 */
public class NumberInputAlertDialogBuilder extends EtrackAlertDialogBuilder {

    private Activity mActivity;
    /**
     * Inclusive upper bound; it also appears in the field's hint and in the toast.
     */
    private Integer maxCount;
    private String title;
    private String message;
    private NumberInputDialogEventListener listener;

    public NumberInputAlertDialogBuilder(Activity activity, Integer maxCount, String title, String message,
                                         NumberInputDialogEventListener listener) {
        super(activity);
        mActivity = activity;
        this.maxCount = maxCount;
        this.title = title;
        this.message = message;
        this.listener = listener;
    }

    @Override
    public AlertDialog create() {
        final EditText countInput = new EditText(mActivity);
        countInput.setId(android.R.id.edit);
        countInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // With maxCount 5 the hint reads "1 - 5".
        countInput.setHint(String.format("1 - %d", maxCount));

        FrameLayout container = new FrameLayout(mActivity);
        // 20dp of side padding, for example 40px at density 2.
        int padding = (int) (20 * mActivity.getResources().getDisplayMetrics().density);
        container.setPadding(padding, 0, padding, 0);
        container.addView(countInput);

        // The buttons get null listeners here because a dialog button click dismisses by default;
        // the positive button's own handler is set in onShow instead.
        setTitle(title).setMessage(message).setView(container)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null);

        // The parent's create() stores this dialog, so the setOnShowListener call below is applied
        // straight to it.
        final AlertDialog dialog = super.create();

        // The button is looked up in onShow, once the shown dialog has created its buttons.
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Set on the shown button, so an invalid count keeps the dialog open.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCountEntered(dialog, countInput.getText().toString());
                    }
                });
            }
        });

        return dialog;
    }

    private void onCountEntered(AlertDialog dialog, String text) {
        int count;
        try {
            // Trimming lets " 3 " parse; empty text, non-digits and numbers too large for an int
            // all throw and become 0.
            count = Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            count = 0;
        }

        // A 0 from a failed parse falls below 1, so bad text gets the same toast as an
        // out-of-range count; with maxCount 5, "0", "6" and "abc" are refused and "5" is accepted.
        if (count < 1 || count > maxCount) {
            Utility.showShortToast(mActivity, mActivity.getString(R.string.number_input_out_of_range_message, maxCount));
            return;
        }

        // The dialog is dismissed before the listener runs, so the listener works with the dialog
        // already gone.
        dialog.dismiss();
        listener.onGetCount(count);
    }

    public interface NumberInputDialogEventListener {
        void onGetCount(int count);
    }
}
