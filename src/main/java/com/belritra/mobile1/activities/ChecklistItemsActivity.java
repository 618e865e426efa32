/*
 * Shows one checklist for a stop as an expandable list and decides what happens to the answers
 * when OK is pressed. The intent extras pick a customer, service or contractor ChecklistHandler.
 * That handler supplies the title and items, decides whether each answer counts, needs more input
 * or needs a signature, and saves or deletes the response transactions. The adapter holds the
 * answers the user enters. OK sorts them into one of four statuses, then finishes, opens a screen
 * for more input, opens signature capture or shows an alert. Results from those screens finish the
 * activity, move on to the signature step, or wipe the responses and reload the list.
 */
package com.belritra.mobile1.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.ChecklistItemAdapter;
import com.belritra.mobile1.adapters.model.ChecklistItemViewModel;
import com.belritra.mobile1.controls.EtrackAlertDialogBuilder;
import com.belritra.mobile1.framework.Analytic;
import com.belritra.mobile1.framework.Constants;
import com.belritra.mobile1.framework.RouteStore;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.data.ChecklistItem;
import com.belritra.mobile1.model.data.Service;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.workflows.ChecklistHandler;
import com.belritra.mobile1.workflows.ContractorChecklistHandler;
import com.belritra.mobile1.workflows.CustomerChecklistHandler;
import com.belritra.mobile1.workflows.ServiceChecklistHandler;

import java.util.List;

public class ChecklistItemsActivity extends BaseActivity {
    /**
     * Holds the view models whose values arrays carry the user's current answers; the status
     * checks and the save both read them from here.
     */
    private ChecklistItemAdapter adapter;
    private ExpandableListView listView;
    /**
     * Set once in setHandler; every later step uses it, so it must exist before responses are
     * deleted or the list is built.
     */
    private ChecklistHandler checkListHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checklist_items);
        // savedInstanceState is non-null only when the system recreates the activity, which is how
        // a recreated screen keeps earlier responses.
        setData(savedInstanceState != null);
        Analytic.sendScreenView("ChecklistItemsActivity");
    }

    private void setData(boolean isRecreated) {
        // Runs first because both the deletion and the list setup go through checkListHandler.
        setHandler();
        // Earlier response transactions for this checklist are cleared before the list is built,
        // so each new visit starts from an empty set of responses; a recreated screen keeps them.
        if (!isRecreated) {
            deleteChecklistResponseTransactions();
        }
        setupListView();
        setListeners();
    }

    private void setHandler() {
        Intent intent = getIntent();
        IStop stop = RouteStore.getInstance().getStopBy(intent);
        // CustomerChecklistItems = customer checklist, ServiceChecklistItems = service checklist,
        // anything else = contractor checklist
        int checklistType = intent.getIntExtra("ChecklistItemType", -1);
        if (checklistType == Constants.IntentExtras.CustomerChecklistItems) {
            checkListHandler = new CustomerChecklistHandler(stop);
        } else if (checklistType == Constants.IntentExtras.ServiceChecklistItems) {
            // The cast means a service checklist needs the stop to be a plain Stop; a combined
            // stop here would throw ClassCastException.
            Service service = Service.getForServiceAndStop(intent.getLongExtra("servicePKey", -1L), ((Stop)stop).pKey);
            checkListHandler = new ServiceChecklistHandler(stop, service);
        } else {
            checkListHandler = new ContractorChecklistHandler(stop);
        }
    }

    private void setupListView() {
        listView = (ExpandableListView) findViewById(R.id.checklistItemListView);
        setTitle(checkListHandler.getListTitle());
        adapter = new ChecklistItemAdapter();
        adapter.updateData(checkListHandler);
        // The header is added before setAdapter because older ListView versions reject
        // addHeaderView once an adapter is set.
        addHeaderToList(listView);
        listView.setAdapter(adapter);
        // Must follow setAdapter, since the group count comes from the adapter's data.
        expandAllGroups();
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                // Returning true consumes every group click, so the groups expanded above can
                // never be collapsed.
                return true;
            }
        });
    }
    private void expandAllGroups() {
        int groupCount = adapter.getGroupCount();
        for (int i = 0; i < groupCount; i++) {
            listView.expandGroup(i);
        }
    }

    private void addHeaderToList(ListView listView) {
        TextView headerView = new TextView(getApplicationContext());
        headerView.setText(R.string.checklist_header);
        headerView.setBackgroundColor(getResources().getColor(R.color.xpo_white));
        headerView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        headerView.setTextColor(getResources().getColor(R.color.xpo_black));
        headerView.setPadding(10, 5, 10, 5);

        headerView.setTextAppearance(getApplicationContext(), R.style.TextCaption);
        listView.addHeaderView(headerView);
    }

    private void setListeners() {
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChecklistAnswerStatus answersStatus = checklistItemAnswersStatus();
                handleChecklistItemResponse(answersStatus);
            }
        });

        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Cancel discards the responses written during this visit before leaving. The home
                // button only finishes.
                deleteChecklistResponseTransactions();
                finish();
            }
        });
    }

    /**
     * Checks in priority order. It returns NOT_ANSWERED if any item lacks an answer,
     * ADDITIONAL_INPUT_REQUIRED at the first item needing a response, SIGNATURE_REQUIRED if any
     * item needs a signature, otherwise NO_ADDITIONAL_INPUT_REQUIRED. Example: item A needs a
     * signature and a later item B needs a response, so the result is ADDITIONAL_INPUT_REQUIRED.
     */
    private ChecklistAnswerStatus checklistItemAnswersStatus() {
        boolean signatureRequired = false;
        List<ChecklistItemViewModel> checkListItemViewModels = adapter.getCheckListItemViewModels();
        if (isAllChecklistAnswered(checkListItemViewModels)) {
            for (ChecklistItemViewModel checkListItemViewModel : checkListItemViewModels) {
                String[] values = checkListItemViewModel.values;
                for (int indexOfCheckListItem = 0; indexOfCheckListItem < checkListItemViewModel.getChecklistItems().size(); indexOfCheckListItem++) {
                    // values is indexed in step with getChecklistItems, so it needs at least as
                    // many entries as there are items or this throws.
                    String value = values[indexOfCheckListItem];
                    ChecklistItem checklistItem = checkListItemViewModel.getChecklistItems().get(indexOfCheckListItem);
                    if (checkListHandler.isResponseRequired(checklistItem, value)) {
                        return ChecklistAnswerStatus.ADDITIONAL_INPUT_REQUIRED;
                    }
                    if (checkListHandler.isSignatureRequired(checklistItem, value)) {
                        signatureRequired = true;
                    }
                }
            }
            return signatureRequired ? ChecklistAnswerStatus.SIGNATURE_REQUIRED : ChecklistAnswerStatus.NO_ADDITIONAL_INPUT_REQUIRED;
        }
        return ChecklistAnswerStatus.NOT_ANSWERED;
    }

    private boolean isAllChecklistAnswered(List<ChecklistItemViewModel> checkListItemViewModels) {
        for (ChecklistItemViewModel checkListItemViewModel : checkListItemViewModels) {
            String[] values = checkListItemViewModel.values;
            for (int indexOfCheckListItem = 0; indexOfCheckListItem < checkListItemViewModel.getChecklistItems().size(); indexOfCheckListItem++) {
                String value = values[indexOfCheckListItem];
                ChecklistItem checklistItem = checkListItemViewModel.getChecklistItems().get(indexOfCheckListItem);
                // One unanswered item anywhere is enough to fail the whole checklist; an empty
                // list counts as fully answered.
                if (!checkListHandler.hasAnsweredChecklist(checklistItem,value))
                    return false;
            }
        }
        return true;
    }

    private void handleChecklistItemResponse(ChecklistAnswerStatus checklistItemAnswerStatus) {
        // Only a fully answered checklist is saved. A NOT_ANSWERED press writes nothing but is
        // still logged below.
        if (checklistItemAnswerStatus != ChecklistAnswerStatus.NOT_ANSWERED) {
            checkListHandler.saveResponses(adapter.getCheckListItemViewModels());
        }

        Analytic.setData("Activity", "SaveChecklist", "ChecklistItemsActivity", null);

        switch (checklistItemAnswerStatus) {
            case NO_ADDITIONAL_INPUT_REQUIRED:
                setResult(RESULT_OK);
                finish();
                break;
            case SIGNATURE_REQUIRED:
                captureCustomerSignature();
                break;
            case ADDITIONAL_INPUT_REQUIRED:
                captureAdditionalInputs();
                break;
            case NOT_ANSWERED:
                showNotAnsweredAlert();
        }
    }

    private void showNotAnsweredAlert() {
        new EtrackAlertDialogBuilder(this)
                .setTitle(R.string.alert)
                .setMessage("Some of the items have not been answered. Please answer all checklist items.")
                .setNegativeButton(R.string.ok, null)
                .create().show();
    }

    private Intent getChecklistResponseIntent(Class<? extends Activity> responseActivityClass) {
        Intent checklistIntent = getIntent();
        int checklistType = checklistIntent.getIntExtra("ChecklistItemType", 0);
        // The response screen gets the same checklist type and, for service checklists, the same
        // servicePKey, so it can rebuild the matching checklist.
        Intent intent = new Intent(ChecklistItemsActivity.this, responseActivityClass).putExtra("ChecklistItemType", checklistType);
        if (checklistType == Constants.IntentExtras.ServiceChecklistItems){
            intent.putExtra("servicePKey", checklistIntent.getLongExtra("servicePKey", -1L));
        }
        long stopPKey = checklistIntent.getLongExtra("stopPKey", -1L);
        // -1 means no stopPKey came in. The stop is then passed on by GroupId and routePKey
        // instead, mirroring the extras this screen received.
        if (stopPKey != -1L) {
            intent.putExtra("stopPKey", stopPKey);
        } else {
            intent.putExtra("GroupId", checklistIntent.getIntExtra("GroupId", -1))
                    .putExtra("routePKey", checklistIntent.getLongExtra("routePKey", -1L));
        }
        return intent;
    }

    private void captureAdditionalInputs() {
        // Uses Constants.RequestCode.Checklist, so a completed result comes back through the
        // second branch of onActivityResult and continues to the signature step.
        startActivityForResult(getChecklistResponseIntent(ChecklistItemResponseActivity.class), Constants.RequestCode.Checklist);
    }

    private void captureCustomerSignature() {
        // Also reached after the additional-input screen completes. A signature screen opens only
        // when the handler asks for one; otherwise the checklist finishes as done.
        if (!checkListHandler.shouldCaptureCustomerSignature()) {
            setResult(RESULT_OK);
            finish();
        }
        else {
            // Request code 1 is what onActivityResult matches to treat a completed signature as
            // the end of the checklist.
            startActivityForResult(getChecklistResponseIntent(CustomerChecklistItemResponseActivity.class), 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // request 1 = customer signature; result ChecklistResponseComplete = checklist saved,
        // ChecklistResponseIncomplete = checklist deleted
        if (requestCode == 1 && resultCode == Constants.ResultCodes.ChecklistResponseComplete) {
            setResult(RESULT_OK);
            finish();
        }
        else if (resultCode == Constants.ResultCodes.ChecklistResponseComplete) {
            // A completed result from any other request, such as the additional-input screen,
            // moves on to the signature decision.
            captureCustomerSignature();
        }
        else if (resultCode == Constants.ResultCodes.ChecklistResponseIncomplete) {
            // A ChecklistResponseIncomplete result throws away all responses and reloads the list,
            // leaving the user on an unanswered checklist.
            deleteChecklistResponseTransactions();
            refreshAdapterData();
        }
    }

    private void deleteChecklistResponseTransactions() {
        checkListHandler.deleteChecklistResponseTransactions();
        // Logged on every reset: at first creation, on cancel and after an incomplete response
        // result.
        Analytic.setData("Activity", "ResetChecklist", "ChecklistItemsActivity", null);
    }

    private void refreshAdapterData() {
        // Guards the case where a result arrives before setupListView has created the adapter.
        if (adapter != null) {
            adapter.updateData(checkListHandler);
            // updateData reloads the answers from the handler; notifyDataSetChanged then redraws
            // the rows with them.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        boolean handled = false;
        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        }
        // Only the home item is reported as handled, whatever the superclass call did with other
        // items.
        return handled;
    }

    /**
     * Outcome of checklistItemAnswersStatus; each value maps to one branch in
     * handleChecklistItemResponse.
     */
    private enum ChecklistAnswerStatus {
        NO_ADDITIONAL_INPUT_REQUIRED,
        ADDITIONAL_INPUT_REQUIRED,
        SIGNATURE_REQUIRED,
        NOT_ANSWERED;
    }
}
