/*
 * Walks the user one page at a time through the checklist item transactions that the chosen
 * handler says need additional input, collecting typed notes and an optional image for each.
 * onCreate picks the handler from intent extras and loads the transaction list. setUI then
 * rebuilds the page for the transaction at currentPageNumber, creating one EditText per note
 * setting whose view id is that setting's key, and getNotes reads the fields back by those same
 * ids. The menu action validates, saves the notes as note transactions and advances, finishing
 * with a complete result after the last page, while a confirmed back press finishes with an
 * incomplete result. enteredText carries typed text across pause, resume and state restore so that
 * setNoteView can refill the fields.
 */
package com.belritra.mobile1.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.model.ChecklistAdditionalInputViewModel;
import com.belritra.mobile1.controls.EtrackAlertDialogBuilder;
import com.belritra.mobile1.framework.Analytic;
import com.belritra.mobile1.framework.BitmapLoader;
import com.belritra.mobile1.framework.Constants;
import com.belritra.mobile1.framework.RouteStore;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.data.ChecklistNoteSetting;
import com.belritra.mobile1.model.data.Service;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.transactions.ChecklistItemNoteTransaction;
import com.belritra.mobile1.model.data.transactions.ChecklistItemTransaction;
import com.belritra.mobile1.workflows.ChecklistHandler;
import com.belritra.mobile1.workflows.ContractorChecklistHandler;
import com.belritra.mobile1.workflows.CustomerChecklistHandler;
import com.belritra.mobile1.workflows.ServiceChecklistHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides user interface to capture any additional information provided for checklist item.
 */

public class ChecklistItemResponseActivity extends BaseFragmentActivity {
    /**
     * Bundle key for the page index; note texts are saved beside it under their own keys.
     */
    private static final String PAGE_NUMBER = "PageNumber";
    /**
     * Zero-based index into transactions of the page on screen.
     */
    private int currentPageNumber = 0;
    private ChecklistHandler handler;
    private List<ChecklistItemTransaction> transactions;
    /**
     * Note text by note setting key, filled from the fields on pause and on restore and written
     * back into the fields by setNoteView; empty texts are never stored.
     */
    private Map<Long, String> enteredText = new HashMap<Long, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checklist_response);
        Analytic.sendScreenView("ChecklistResponseActivity");
        // The handler must exist before the title and the transaction list are read from it, and
        // both must be set before onRestoreInstanceState and onResume, which use them.
        setHandler();
        setTitle(handler.getAdditionalInputScreenTitle());
        transactions = handler.itemsRequiringAdditionalInput();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page is rebuilt on each resume, which also puts back the text captured in onPause.
        setUI();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Captures the fields before the view may be torn down, so the next setUI can refill them.
        enteredText = getNotes();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(PAGE_NUMBER, currentPageNumber);
        // Each note goes in under its key as a decimal string, e.g. key 42 becomes "42", matching
        // the lookup in onRestoreInstanceState.
        Map<Long, String> notes = getNotes();
        for (Map.Entry<Long, String> entry : notes.entrySet()) {
            outState.putString(entry.getKey().toString(), entry.getValue());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        currentPageNumber = savedInstanceState.getInt(PAGE_NUMBER, 0);
        // A view model for the restored page is built only to learn which note keys that page has,
        // so only those keys are looked up in the bundle.
        ChecklistAdditionalInputViewModel model = new ChecklistAdditionalInputViewModel(getCurrentTransaction(), (currentPageNumber + 1), transactions.size(), handler.isNoteMandatory());
        for (ChecklistNoteSetting noteSetting : model.noteSettings) {
            String note = savedInstanceState.getString(noteSetting.pKey.toString());
            if (note != null) {
                enteredText.put(noteSetting.pKey, note);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.checklist_response_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // setUI invalidates the menu on each page, so this runs again; with 3 transactions the
        // label is Done at index 2 and Next at indexes 0 and 1.
        menu.findItem(R.id.checklist_response_added).setTitle(isLastItem() ? R.string.done : R.string.next);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.checklist_response_added:
                validateAndShowNext();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never leaves directly: Yes finishes with the incomplete
        // result and No only closes the dialog.
        new EtrackAlertDialogBuilder(this).setMessage(R.string.checklist_reset_message).setTitle(R.string.confirm).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                finishActivityWorkflowIncomplete();
            }
        }).setNegativeButton(R.string.no, null).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Camera_Request is the code that onCaptureImage uses for the camera. Any other result
        // leaves the screen as it is.
        if (resultCode == Activity.RESULT_OK && requestCode == Constants.RequestCode.Camera_Request) {
            setUI();
        }
    }

    private void setHandler() {
        Intent intent = getIntent();
        // The stop is resolved from the launching intent by RouteStore.
        IStop stop = RouteStore.getInstance().getStopBy(intent);
        // CustomerChecklistItems selects the customer handler and ServiceChecklistItems the service
        // handler. Anything else, including a missing extra (-1), falls back to the contractor
        // handler.
        int checklistType = intent.getIntExtra("ChecklistItemType", -1);
        if (checklistType == Constants.IntentExtras.CustomerChecklistItems) {
            handler = new CustomerChecklistHandler(stop);
        } else if (checklistType == Constants.IntentExtras.ServiceChecklistItems) {
            // This cast assumes that a ServiceChecklistItems stop is always a Stop.
            Service service = Service.getForServiceAndStop(intent.getLongExtra("servicePKey", -1), ((Stop) stop).pKey);
            handler = new ServiceChecklistHandler(stop, service);
        } else {
            handler = new ContractorChecklistHandler(stop);
        }
    }

    private void validateAndShowNext() {
        ChecklistItemTransaction transaction = getCurrentTransaction();
        // Handler validation comes first; the image check runs only when there are no note issues,
        // and a missing image can be confirmed past with Yes.
        List<String> validationIssues = handler.getNoteValidationIssues(transaction, this);
        if (validationIssues.size() > 0) {
            showValidationIssuesAlert(validationIssues);
        } else if (transaction.hasMissingImage()) {
            showRequiredImageMissingAlert();
        } else {
            moveToNextCard();
        }
    }

    private boolean isLastItem() {
        // True on the final page, e.g. index 3 of 4 transactions.
        return currentPageNumber == (transactions.size() - 1);
    }

    private Map<Long, String> getNotes() {
        ChecklistItemTransaction transaction = getCurrentTransaction();
        // The note settings come from the checklist option that matches the transaction's chosen
        // value, the same settings that setNoteView built fields for.
        List<ChecklistNoteSetting> noteSettings = transaction
                .getChecklistItem()
                .getChecklistOptionForValue(transaction.value).getNotes();
        Map<Long, String> noteMap = new HashMap<Long, String>();
        EditText note;
        for (ChecklistNoteSetting noteSetting : noteSettings) {
            Long pKey = noteSetting.pKey;
            // Fields are found by the int value of the key, the id that createNoteView gave them.
            note = ((EditText) findViewById(pKey.intValue()));
            String text = note.getText().toString();
            // Blank fields are left out, so the map only holds keys that have text.
            if (!Utility.isNullOrEmpty(text))
                noteMap.put(pKey, text);
        }
        return noteMap;
    }

    private void showValidationIssuesAlert(List<String> issues) {
        // The issues are joined into a single message with a blank line between each one.
        TextView messageTextView = (TextView) new EtrackAlertDialogBuilder(this).setMessage(TextUtils.join("\n\n", issues)).setTitle(R.string.alert).setNegativeButton(R.string.ok, null).show().findViewById(android.R.id.message);
    }

    private void showRequiredImageMissingAlert() {
        new EtrackAlertDialogBuilder(this)
                .setMessage(R.string.checklist_missing_image)
                .setTitle(R.string.confirm)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        moveToNextCard();
                    }
                }).show();

    }

    private void finishActivityWorkflowComplete() {
        // ChecklistResponseComplete tells the caller the workflow completed. Back-press
        // confirmation returns ChecklistResponseIncomplete instead.
        setResult(Constants.ResultCodes.ChecklistResponseComplete);
        finish();
    }

    private void finishActivityWorkflowIncomplete() {
        setResult(Constants.ResultCodes.ChecklistResponseIncomplete);
        finish();
    }

    private void saveResponse() {
        enteredText = getNotes();
        ChecklistItemTransaction transaction = getCurrentTransaction();
        for (Map.Entry<Long, String> entry : enteredText.entrySet()) {
            // One note transaction is saved per non-empty field, tied to the note key and to the
            // string form of the current transaction.
            ChecklistItemNoteTransaction noteTransaction = new ChecklistItemNoteTransaction(entry.getValue(), entry.getKey().longValue(), transaction.toString());
            noteTransaction.save();
        }
    }

    private ChecklistItemTransaction getCurrentTransaction() {
        return transactions.get(currentPageNumber);
    }

    private void moveToNextCard() {
        // Notes are saved before the page changes, because getNotes reads the fields for the
        // current transaction's page.
        saveResponse();
        // Hides the keyboard if a view has focus, so it does not stay open over the next page or
        // after finishing.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusedView = getCurrentFocus();
        if (focusedView != null) {
            inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
        if (isLastItem()) {
            finishActivityWorkflowComplete();
        } else {
            // enteredText is cleared here, so values from the previous page do not carry over to
            // any field on the new page that has the same key.
            enteredText.clear();
            currentPageNumber++;
            setUI();
        }
    }

    public void onCaptureImage(View view) {
        // Launches the camera screen with the transaction's image path as the file name;
        // onActivityResult redraws the page when it returns OK so the thumbnail appears.
        startActivityForResult(new Intent(getApplicationContext(), CameraImageCapture.class).putExtra("imageFileName", getCurrentTransaction().getImagePath()), Constants.RequestCode.Camera_Request);
    }

    public void setUI() {
        invalidateOptionsMenu();
        // position is one-based, so index 0 of 4 transactions shows "1/4".
        ChecklistAdditionalInputViewModel model = new ChecklistAdditionalInputViewModel(getCurrentTransaction(), (currentPageNumber + 1), transactions.size(), handler.isNoteMandatory());
        TextView pageNumber = (TextView) findViewById(R.id.checklist_pagenumber);
        pageNumber.setText(String.format("%d/%d", model.position, model.totalCount));

        ((TextView) findViewById(R.id.checklist_item_prompt)).setText(model.prompt);
        ((TextView) findViewById(R.id.checklist_user_input)).setText(model.userInput);
        ((TextView) findViewById(R.id.checklist_shipment_number)).setText(String.format("Shipment %s", model.shipmentNumber));
        setNoteView(model);
        setImageView(model);
    }

    private void setNoteView(ChecklistAdditionalInputViewModel model) {
        LinearLayout notesViewContainer = (LinearLayout) findViewById(R.id.checklist_notesLayout);
        // Old fields are removed first, since setUI runs on every resume and page change and would
        // otherwise stack them.
        notesViewContainer.removeAllViews();
        android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        List<ChecklistNoteSetting> noteSettings = model.noteSettings;
        int size = noteSettings.size();
        if (size == 0) {
            // INVISIBLE rather than GONE keeps the container's space in the layout.
            notesViewContainer.setVisibility(View.INVISIBLE);
        } else {
            for (int i = 0; i < size; i++) {
                ChecklistNoteSetting noteSetting = noteSettings.get(i);
                // When notes are not mandatory, the optional string is appended to each prompt.
                createNoteView(notesViewContainer, params, model.isNoteMandatory ? noteSetting.prompt : String.format("%s%s", noteSetting.prompt, getString(R.string.optional)), noteSetting.maxLength, noteSetting.pKey);
            }
            if (!enteredText.isEmpty()) {
                for (Map.Entry<Long, String> entry : enteredText.entrySet()) {
                    EditText textView = (EditText) notesViewContainer.findViewById(entry.getKey().intValue());
                    // Keys with no field on this page are skipped.
                    if (textView != null)
                        textView.setText(entry.getValue());
                }
            }
            notesViewContainer.setVisibility(View.VISIBLE);
        }
    }

    private void createNoteView(LinearLayout inputView, LinearLayout.LayoutParams params, String prompt, int maxLength, Long index) {
        TextView notePrompt = new TextView(this);
        notePrompt.setLayoutParams(params);
        notePrompt.setText(prompt);
        // Text size is in scaled pixels; the height of 100 and the padding are raw pixels.
        notePrompt.setTextSize(16);
        notePrompt.setTextColor(Utility.getResourceColor(R.color.xpo_black));
        inputView.addView(notePrompt);
        EditText note = new EditText(this);
        // The note field is later found again by its note setting key
        note.setId(index.intValue());
        note.setBackgroundResource(R.drawable.edit_text_with_rectangle);
        note.setLayoutParams(params);
        note.setPadding(5, 2, 2, 2);
        note.setTextColor(getResources().getColor(R.color.xpo_black));
        note.setSingleLine(true);
        note.setHeight(100);
        InputFilter[] filterArray = new InputFilter[1];
        // The length filter stops input at maxLength characters.
        filterArray[0] = new InputFilter.LengthFilter(maxLength);
        note.setFilters(filterArray);
        inputView.addView(note);
    }

    private void setImageView(ChecklistAdditionalInputViewModel model) {
        ImageView imageView = (ImageView) findViewById(R.id.checklist_image);
        // The image area is shown only when an image is required; it shows the add-image
        // placeholder until one exists and then a thumbnail loaded from the path.
        imageView.setVisibility(model.isImageRequired ? View.VISIBLE : View.GONE);
        if (!model.hasImage) {
            imageView.setImageResource(R.drawable.add_image);
        } else {
            imageView.setImageBitmap(BitmapLoader.loadThumbnail(model.imagePath));
        }
    }
}
