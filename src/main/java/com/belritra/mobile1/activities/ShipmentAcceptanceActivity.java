/*
 * Shows the acceptance summary for one stop or a combined stop looked up from the launching
 * intent: item counts, services, item conditions, disclaimers and an optional notification email
 * field. From here the user goes to signing. onCreate must load the stop before any view setup,
 * because every setup step reads the stop field. Tapping sign does one of two things. A complete
 * stop opens its existing signature. Otherwise the emails are validated, the customer checklist
 * may run for a result, and then the signature screen opens with the emails as an extra.
 */
package com.belritra.mobile1.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.model.AdditionalDisclaimer;
import com.belritra.mobile1.adapters.model.StopViewModel;
import com.belritra.mobile1.controls.AddNoteAlertDialogBuilder;
import com.belritra.mobile1.controls.CombinedStopSummaryView;
import com.belritra.mobile1.controls.EtrackAlertDialogBuilder;
import com.belritra.mobile1.controls.StopSummaryView;
import com.belritra.mobile1.framework.Analytic;
import com.belritra.mobile1.framework.Constants;
import com.belritra.mobile1.framework.RouteStore;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.handlers.StopSummaryHandler;
import com.belritra.mobile1.model.CombinedStop;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.data.Service;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.transactions.StopServiceStatusTransaction;

import java.util.List;

public class ShipmentAcceptanceActivity extends BaseActivity
{
	/**
	 * The stop being accepted, either a Stop or a CombinedStop; setStopSummary picks the summary
	 * view by its runtime type.
	 */
	private IStop stop;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shipment_acceptance);
		// Must run first: every following setup method dereferences stop, so a wrong order throws
		// a NullPointerException.
		setStop();
		setStopSummary();
		setData();
		setEmailAddress();
		setDisclaimerText();

		((Button) findViewById(R.id.tapToSign)).setText(stop.isComplete()
							? R.string.shipment_acceptance_view_signature_action
							: R.string.shipment_acceptance_sign_button);
		Analytic.sendScreenView("ShipmentAcceptanceActivity");
	}

	// Email ids kept while the customer checklist is shown, used once it returns
	private String notificationEmailIds;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only a successful return from the customer checklist (request Checklist, started in
		// showCustomerChecklist) leads on to signing; a cancelled checklist leaves the user on
		// this screen.
		if (!(requestCode == Constants.RequestCode.Checklist && resultCode == RESULT_OK))
			return;

		displaySignatureScreen(notificationEmailIds);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.shipment_acceptance_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The add-note item is shown only when the stop can both complete and take notes; with a
		// null stop it keeps its default visibility from the menu resource.
		preparePhotoMenu(menu.findItem(R.id.shipment_acceptance_menu_photos), stop);
		if (stop != null)
			menu.findItem(R.id.acceptance_menu_add_note).setVisible(stop.canComplete() && stop.canAddNotes());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.shipment_acceptance_menu_photos)
		{
			// The photo and note branches call super before acting, the home branch does not;
			// every branch returns true, so any item counts as handled.
			super.onOptionsItemSelected(item);
			goToShipmentPhotoScreen(stop);
		}
		else if (item.getItemId() == android.R.id.home)
			finishActivity();
		else if (item.getItemId() == R.id.acceptance_menu_add_note)
		{
			super.onOptionsItemSelected(item);
			showAddNoteScreen();
		}
		return true;
	}


	/**
	 * Shared by the back button and the home item: an incomplete stop with checklist items needs
	 * confirmation first; otherwise the activity closes at once.
	 */
	private void finishActivity() {
		if(stop.hasChecklistItems() && !stop.isComplete())
			showChecklistResponseAlert();
		else	
			finish();
	}

	private void showAddNoteScreen()
	{
		// Notes are tied to the first primary key only, so for a stop with several keys only
		// get(0) receives the note.
		new AddNoteAlertDialogBuilder(this, stop.getPKeys().get(0)).create().show();
	}

	@Override
	public void onBackPressed()
	{
		finishActivity();
	}
	
	private void setEmailAddress()
	{
		TextView emailLabel = (TextView) findViewById(R.id.email_header);
		TextView emailHelpLabel = (TextView) findViewById(R.id.email_help_label);
		EditText emailText = (EditText) findViewById(R.id.email_text);
		
		// The email field is shown only for an incomplete stop that captures notification email,
		// prefilled with the default ids; onTapToSign reads it back under the same
		// shouldCaptureNotificationEmail check.
		if(!stop.isComplete() && stop.shouldCaptureNotificationEmail())
		{
			emailLabel.setVisibility(View.VISIBLE);
			emailHelpLabel.setVisibility(View.VISIBLE);
			emailText.setVisibility(View.VISIBLE);
			emailText.setText(stop.getDefaultNotificationEmailIds());
		}
		else
		{
			emailLabel.setVisibility(View.GONE);
			emailHelpLabel.setVisibility(View.GONE);
			emailText.setVisibility(View.GONE);
		}
		
	}	

	private void setDisclaimerText()
	{
		((TextView) findViewById(R.id.disclaimerText)).setText(stop.getDisclaimerMessage());

		TextView tapToDisclaimers = (TextView) findViewById(R.id.additionalDisclaimers);
		tapToDisclaimers.setVisibility(View.GONE);

		List<AdditionalDisclaimer> disclaimerMessages = stop.getDisclaimers();
		// The link to further disclaimers appears only with two or more; with zero or one entries
		// it stays hidden, e.g. size 1 leaves it GONE.
		if (disclaimerMessages.size() > 1)
		{
			tapToDisclaimers.setVisibility(View.VISIBLE);
			tapToDisclaimers.setOnClickListener(v -> {
				Intent intent = new Intent(v.getContext(), AdditionalDisclaimersActivity.class);
				startActivity(addStopInformationToIntent(intent, stop));
			});
		}
	}

	private void setData()
	{
		// All three rows share one total, e.g. 3 accepted of 10 renders through sub_of_total with
		// 3 and 10.
		int totalItemCount = stop.getTotalItemCount();
		((TextView) findViewById(R.id.acceptedItems)).setText(String.format(getString(R.string.sub_of_total),
								stop.getAcceptedItemCount(), totalItemCount));

		((TextView) findViewById(R.id.rejectedItems)).setText( String.format(getString(R.string.sub_of_total),
								stop.getRejectedItemCount(), totalItemCount));

		((TextView) findViewById(R.id.missingItems)).setText(String.format(getString(R.string.sub_of_total),
								stop.getMissingItemCount(), totalItemCount));
		setupAdditionalServices();
		setupItemConditions();
	}

	private void setupItemConditions() {
		if (!stop.hasCurrentItemConditions())
			findViewById(R.id.itemConditionsRow).setVisibility(View.GONE);
		else
		{
			findViewById(R.id.itemConditionsRow).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.itemConditions)).setText(String.valueOf(stop.getCurrentItemConditionsCount()));
		}

	}

	private void setupAdditionalServices()
	{
		if (!stop.hasServices())
		{
			findViewById(R.id.additionalServicesRow).setVisibility(View.GONE);
			return;
		}

		// Services are counted across every Stop returned by getStops, so a combined stop sums its
		// member stops.
		int totalServices = 0;
		int completeServices = 0;
		boolean isAnyServiceCompletedOutsideETrack = false;

		for(Stop s : stop.getStops()) {
			for (Service service : s.getServices()) {
				StopServiceStatusTransaction status = StopServiceStatusTransaction.getTransaction(service);

				if(status!=null && status.markedAsDone)
					completeServices ++;

				// One service with no status transaction is enough to switch the row to the bare
				// total; e.g. three services with two marked done show "2 of 3" style text, but if
				// one has no transaction the row shows just "3".
				if(status==null)
					isAnyServiceCompletedOutsideETrack = true;

				totalServices++;
			}
		}

		String doneVsTotalServices;
		if(isAnyServiceCompletedOutsideETrack)
			doneVsTotalServices =  String.valueOf(totalServices);
		else
			doneVsTotalServices = String.format(Utility.getResourceString(R.string.scanned_item_vs_total_item), completeServices, totalServices);

		findViewById(R.id.additionalServicesRow).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.additionalServices)).setText(String.valueOf(doneVsTotalServices));
	}

	private void setStopSummary()
	{
		// A plain Stop uses StopSummaryView. Anything else is cast to CombinedStop, which throws
		// ClassCastException for any other IStop type.
		if (stop instanceof Stop)
		{
			StopSummaryView stopSummaryView = ((StopSummaryView) findViewById(R.id.stopSummary));
			stopSummaryView.setVisibility(View.VISIBLE);
			stopSummaryView.setModel(StopViewModel.mapFrom((Stop) stop));
		}
		else
		{
			CombinedStopSummaryView combinedStopSummaryView = ((CombinedStopSummaryView) findViewById(R.id.combinedStopSummary));
			combinedStopSummaryView.setVisibility(View.VISIBLE);
			combinedStopSummaryView.setStop((CombinedStop) stop);
		}
	}

	private void setStop() {
		// The stop is resolved from this activity's intent, which the add-stop-information helper
		// also fills in when starting the follow-up screens.
		stop = RouteStore.getInstance().getStopBy(getIntent());
	}

	public void onShowServiceSummary(View view) {
		Analytic.setData("Activity", "ViewAdditionalService", "ShipmentAcceptanceActivity", null);
		new StopSummaryHandler().showServices(this, stop);
	}

	public void onShowItemConditions(View view) 
	{
		Analytic.setData("Activity", "ViewItemCondition", "ShipmentAcceptanceActivity", null);
		startActivity(addStopInformationToIntent(new Intent(this, StopItemConditionsActivity.class), stop));
	}

	public void onTapToSign(View view)
	{
		// A complete stop can only view its signature, matching the button label chosen in
		// onCreate.
		if(stop.isComplete())
			showSignature();
		else
		{
		    String emailIds = null;
		    if (stop.shouldCaptureNotificationEmail())
		    {
		        // Trimmed before validation; an empty field passes and is passed on as an empty
		        // string rather than null.
		        emailIds = ((EditText) findViewById(R.id.email_text)).getText().toString().trim();
		        if (!areNotificationEmailIdsValid(emailIds))
		            return;
		    }
		    if(stop.hasCustomerChecklistItems())
		    {
                // Stored in the field because the checklist answers through onActivityResult,
                // where this local is no longer reachable.
                notificationEmailIds = emailIds;
		        showCustomerChecklist();
		    }
		    else
		        displaySignatureScreen(emailIds);
		}
	}

	private boolean areNotificationEmailIdsValid(String emailIds)
	{
	    if (emailIds.length() != 0)
	    {
	        String[] emails = emailIds.split(";");

	        for (String emailId : emails)
	            if (!isEmailIdValid(emailId.trim()))
	            {
	                showShortToast(getString(R.string.please_provide_valid_email));
	                return false;
	            }

	        // Logged only when a non-empty list has fully passed validation.
	        Analytic.setData("Activity", "CaptureEmail", "ShipmentAcceptanceActivity", null);
	    }
	    return true;
	}

	private boolean isEmailIdValid(String email)
	{
	    return (email.length() > 0) && (email.matches("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*"));
	}

	public void displaySignatureScreen(String emailIds)
	{
	    // The extra NotificationEmailIds is null when this stop captures no email.
	    Intent intent = new Intent(this, CustomerSignatureActivity.class).putExtra("NotificationEmailIds", emailIds);
	    startActivity(addStopInformationToIntent(intent, stop));
	}

	private void showCustomerChecklist()
	{
		// Checklist type CustomerChecklistItems with request code Checklist; onActivityResult
		// relies on this same code.
		Intent intent = new Intent(this, ChecklistItemsActivity.class).putExtra("ChecklistItemType", Constants.IntentExtras.CustomerChecklistItems);
		addStopInformationToIntent(intent, stop);
		startActivityForResult(intent, Constants.RequestCode.Checklist);
	}	

	public void showSignature()
	{
		startActivity(addStopInformationToIntent(new Intent(this, SignatureViewerActivity.class), stop));
	}
	
	/**
	 * Yes finishes the activity and No just dismisses the dialog, leaving the user on this screen.
	 */
	private void showChecklistResponseAlert() {

		(new EtrackAlertDialogBuilder(this)).setMessage(R.string.checklist_reset_message)
				.setTitle(R.string.confirm)
				.setNegativeButton(R.string.no, null)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
										int i) {
						finish();
					}
				}).show();
	}
}
