/*
 * Runs page by page over the answers the chosen handler returns. currentPageNumber is the one
 * piece of state shared by the menu, the save step and setUI, and it only ever moves forward.
 * onCreate must pick the handler, then load the list, then draw page zero. Each Next or Done tap
 * checks the pad, writes the PNG, and then either moves to the next page or ends the screen. The
 * handler must return at least one answer, because setUI reads index 0 straight away.
 */
package com.belritra.mobile1.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.ContractorChecklistInputAdapter;
import com.belritra.mobile1.adapters.model.ChecklistAdditionalInputViewModel;
import com.belritra.mobile1.controls.EtrackAlertDialogBuilder;
import com.belritra.mobile1.controls.SignatureView;
import com.belritra.mobile1.framework.Analytic;
import com.belritra.mobile1.framework.Constants;
import com.belritra.mobile1.framework.RouteStore;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.data.Service;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.transactions.ChecklistItemTransaction;
import com.belritra.mobile1.services.ImageService;
import com.belritra.mobile1.workflows.ChecklistHandler;
import com.belritra.mobile1.workflows.ContractorChecklistHandler;
import com.belritra.mobile1.workflows.CustomerChecklistHandler;
import com.belritra.mobile1.workflows.ServiceChecklistHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Captures the customer's initials for every checklist answer that requires a signature, one page
 * per answer. Each page shows the answer on a ChecklistItemResponseCard, the driver's inputs
 * (ChecklistItemTransaction.getPromptAndNotes) when the answer's signature setting allows it, the
 * disclaimer, and a signature pad. The initials are saved as the answer's checklist signature
 * image, which ChecklistService uploads with the checklist. Like ChecklistItemResponseActivity it
 * finishes with ChecklistResponseComplete when every page is signed and with
 * ChecklistResponseIncomplete when the user backs out.
 */
public class CustomerChecklistItemResponseActivity extends BaseFragmentActivity {

    /**
     * Zero-based index into transactions. It stays between 0 and size - 1 because saveAndShowNext
     * finishes the screen instead of stepping past the last page.
     */
    private int currentPageNumber = 0;
    private ChecklistHandler handler;
    private List<ChecklistItemTransaction> transactions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_checklist_response);
        Analytic.sendScreenView("CustomerChecklistResponseActivity");
        // setHandler has to run first, because transactions comes from the handler and setUI reads
        // both.
        setHandler();
        transactions = handler.itemsRequiringCustomerInitial();
        setUI();
    }

    private void setHandler() {
        Intent intent = getIntent();
        IStop stop = RouteStore.getInstance().getStopBy(intent);
        // Same choice as ChecklistItemResponseActivity: CustomerChecklistItems customer,
        // ServiceChecklistItems service, anything else contractor.
        int checklistType = intent.getIntExtra("ChecklistItemType", -1);
        if (checklistType == Constants.IntentExtras.CustomerChecklistItems) {
            handler = new CustomerChecklistHandler(stop);
        } else if (checklistType == Constants.IntentExtras.ServiceChecklistItems) {
            // The service branch casts the stop to Stop to get its pKey. A missing servicePKey
            // extra is passed on as -1.
            Service service = Service.getForServiceAndStop(intent.getLongExtra("servicePKey", -1), ((Stop) stop).pKey);
            handler = new ServiceChecklistHandler(stop, service);
        } else {
            handler = new ContractorChecklistHandler(stop);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.checklist_response_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // setUI calls invalidateOptionsMenu on every page, so this runs again each time. With
        // three answers, pages 0 and 1 show Next and page 2 shows Done.
        menu.findItem(R.id.checklist_response_added).setTitle(isLastItem() ? R.string.done : R.string.next);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow goes through the same confirmation as the back key, so
                // both ways out report ChecklistResponseIncomplete.
                onBackPressed();
                break;
            case R.id.checklist_response_added:
                saveAndShowNext();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        // Yes ends the screen as incomplete. No has no listener, so it only closes the dialog and
        // leaves the current page and its pad as they were.
        new EtrackAlertDialogBuilder(this).setMessage(R.string.checklist_reset_message).setTitle(R.string.confirm).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                setResult(Constants.ResultCodes.ChecklistResponseIncomplete);
                finish();
            }
        }).setNegativeButton(R.string.no, null).show();
    }

    /**
     * Public and takes a View, so the layout can bind it as a click handler. It clears only the
     * pad and leaves the page where it is.
     */
    public void onResetSignature(View view) {
        ((SignatureView) findViewById(R.id.signatureView)).reset();
    }

    private void saveAndShowNext() {
        SignatureView signatureView = (SignatureView) findViewById(R.id.signatureView);
        // A rejected signature shows a toast and returns early. Nothing is saved and
        // currentPageNumber does not change, so the same page stays up.
        if (!signatureView.isValid()) {
            Toast.makeText(this, R.string.signature_unacceptable, Toast.LENGTH_SHORT).show();
            return;
        }
        ChecklistItemTransaction transaction = getCurrentTransaction();
        // The path comes from the transaction's signature file name, so each answer gets its own
        // image in the checklist signature directory.
        ImageService.resizeAndSavePngImage(signatureView.getBitmap(),
                Utility.Storage.getPath(Utility.Storage.getChecklistSignatureImageDirectory(), transaction.getSignatureImageFileName()));
        Analytic.setData("Activity", "SaveSignature", "CustomerChecklistResponseActivity", null);

        // The file is written before the page check, so the last page's signature is saved before
        // the Complete result is set.
        if (isLastItem()) {
            setResult(Constants.ResultCodes.ChecklistResponseComplete);
            finish();
        } else {
            currentPageNumber++;
            // The pad is cleared before setUI so the next answer starts blank instead of showing
            // the previous initials.
            signatureView.reset();
            setUI();
        }
    }

    private boolean isLastItem() {
        // With three answers this is true only on page 2. With one answer the first page is
        // already the last, so its menu item reads Done.
        return currentPageNumber == (transactions.size() - 1);
    }

    private ChecklistItemTransaction getCurrentTransaction() {
        return transactions.get(currentPageNumber);
    }

    private void setUI() {
        invalidateOptionsMenu();
        ChecklistItemTransaction transaction = getCurrentTransaction();

        // The card's page label adds one to the position, so it is given zero-based. The customer
        // does not type notes here, so the card gets no note fields; the driver's notes are shown
        // read-only below when allowed.
        ChecklistAdditionalInputViewModel model = new ChecklistAdditionalInputViewModel(transaction, currentPageNumber, transactions.size(), handler.isNoteMandatory());
        model.noteSettings = new ArrayList<>();
        // replace swaps out the previous page's card, so only the current answer's card is in the
        // container.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.checklist_card_container, ChecklistItemResponseCard.newInstance(model))
                .commit();

        ListView driverInputs = (ListView) findViewById(R.id.checklist_driver_inputs);
        // The option is found from the answer's own value, so whether the driver's inputs show
        // depends on which option was chosen.
        if (transaction.getChecklistItem().getChecklistOptionForValue(transaction.value).shouldShowDriverComment()) {
            driverInputs.setAdapter(new ContractorChecklistInputAdapter(transaction.getPromptAndNotes()));
            driverInputs.setVisibility(View.VISIBLE);
        } else {
            driverInputs.setVisibility(View.GONE);
        }

        TextView disclaimer = (TextView) findViewById(R.id.checklist_disclaimer);
        if (transaction.hasDisclaimer()) {
            disclaimer.setText(transaction.getSignatureSetting().disclaimer);
            disclaimer.setVisibility(View.VISIBLE);
        } else {
            disclaimer.setVisibility(View.GONE);
        }
    }
}
