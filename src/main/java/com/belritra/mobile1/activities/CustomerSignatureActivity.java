/*
 * Captures a customer's drawn signature and printed name to complete a delivery or pickup stop.
 * onCreate resolves the stop from the launching intent through RouteStore, fills in the item
 * counts, address, disclaimer, services and item-condition rows, and builds a StopHandler for the
 * load-out scan path. Saving writes the signature bitmap to the stop's image path and checks the
 * printed name. It then either completes at once with code "MNC" or goes through the load-out
 * scan, whose result arrives in onActivityResult and completes with "MNC" or "LSC". completeStop
 * acts once per activity instance and passes the survey-call preference held in
 * selectedRadioButtonId to StopService.
 */
package com.belritra.mobile1.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.Layout;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.model.AdditionalDisclaimer;
import com.belritra.mobile1.controls.EtrackAlertDialogBuilder;
import com.belritra.mobile1.controls.SignatureView;
import com.belritra.mobile1.framework.Analytic;
import com.belritra.mobile1.framework.Constants;
import com.belritra.mobile1.framework.RouteStore;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.handlers.StopHandler;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.StopType;
import com.belritra.mobile1.model.data.Service;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.SurveyCallType;
import com.belritra.mobile1.model.data.transactions.StopServiceStatusTransaction;
import com.belritra.mobile1.services.ImageService;
import com.belritra.mobile1.services.StopService;

import java.util.List;

public class CustomerSignatureActivity extends BaseActivity {
    private IStop stop;
    private StopHandler stopHandler;
    /**
     * Set by the first completeStop call, so a later dialog tap or scan result cannot complete the
     * stop a second time.
     */
    private boolean completeFlag = false;
    /**
     * Holds the pKey of the chosen SurveyCallType, which is also used as the radio button id. It
     * stays 0 until a default type or a dialog choice sets it.
     */
    int selectedRadioButtonId = 0;
    /**
     * Loaded once as the activity instance is built, before onCreate, and reused by setupSurveyUI,
     * the preference dialog and addRadioButtons.
     */
    List<SurveyCallType> serviceVerificationPreferenceList = SurveyCallType.getAll();

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_signature);

        // Must run first: setupScreen, setData and the StopHandler constructor all read stop.
        setStop();
        setupScreen();
        setData();
        stopHandler = new StopHandler(this, stop);
        Analytic.sendScreenView("CustomerSignatureActivity");
    }

    private void setupScreen() {
        ((TextView)findViewById(R.id.signedByTextView)).setText(stop.getPodLabel());
        // Raises the signature view above the other children of its parent so it draws on top of
        // them.
        findViewById(R.id.signatureView).bringToFront();
        
        final View layout = findViewById(R.id.disclaimerText);
        ViewTreeObserver vto = layout.getViewTreeObserver();
    	// The disclaimer's text Layout exists only after a layout pass, so the ellipsis check
    	// waits for the first global layout. The listener then removes itself so the check runs
    	// once.
    	vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
    	    @Override
    	    public void onGlobalLayout() {
    	    	setTapToViewDisclaimerVisibility();        	    
    	    	layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);    	    	
    	    }
    	});
        // Tablets get a 4dp margin on three sides and a 120dp bottom margin on the card.
        if(getResources().getBoolean(R.bool.isTablet)){
	        View cardview = findViewById(R.id.cardview);
	        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cardview.getLayoutParams();
	        params.setMargins(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(120));
	        cardview.setLayoutParams(params);
        }
        setupSurveyUI();
    }
    
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Scales by xdpi / 160 (DENSITY_DEFAULT) and rounds; for example 4dp at an xdpi of 320
        // gives 8px.
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }
    
    private void setupSurveyUI() {
    	// Hides the whole verification row when the stop cannot call for a survey. Otherwise it
    	// shows the default type; if several are marked default, the last one in the list wins.
    	if( !stop.canCallForSurvey()) {
			 findViewById(R.id.serviceVerificationLayout).setVisibility(View.GONE);
		}else {
			 TextView callPreference = (TextView) findViewById(R.id.preferenceSelected);
			 for(SurveyCallType surveyCallType: serviceVerificationPreferenceList) {
				  if(surveyCallType.isDefault) {
					  selectedRadioButtonId = surveyCallType.pKey;
					  // Renders as the type name in bold followed by " Tap to Change" through
					  // Html.fromHtml.
					  String selectedSurveyCallType = "<b>" + surveyCallType.name + "</b>" + " Tap to Change";
					  callPreference.setText(Html.fromHtml(selectedSurveyCallType));
				  }
			  }
		}
    }    
    
    private void setTapToViewDisclaimerVisibility() {
    	TextView disclaimerTextView = (TextView) findViewById(R.id.disclaimerText);
    	disclaimerTextView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
    	
    	final View tapToViewDisclaimer = findViewById(R.id.tapToViewDisclaimerText);    	
    	
    	// The click listener is attached even when the link is hidden below.
    	tapToViewDisclaimer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {				
				onTapToViewDisclaimer(view);
			}
		});
    	
        // A null Layout or zero lines leaves the link visible. If the last line has no ellipsis,
        // the whole disclaimer fits, so the link is hidden. If the last line ellipsizes, for
        // example 12 characters cut, the link stays.
        Layout textLayout = disclaimerTextView.getLayout();
        if (textLayout != null)
        {
            int lines = textLayout.getLineCount();
            if (lines > 0)
            {
                int ellipsisCount = textLayout.getEllipsisCount(lines -1);            
                if (ellipsisCount == 0){
                	tapToViewDisclaimer.setVisibility(View.GONE);
                }
            }
        }    	
    }

    private void setData() {
        // Accepted, rejected and missing counts are each shown against the same total through the
        // sub_of_total format.
        int totalCount = stop.getTotalItemCount();
        ((TextView) findViewById(R.id.acceptedItems)).setText(String.format(getString(R.string.sub_of_total), stop.getAcceptedItemCount(), totalCount));
        ((TextView) findViewById(R.id.rejectedItems)).setText(String.format(getString(R.string.sub_of_total), stop.getRejectedItemCount(), totalCount));
        ((TextView) findViewById(R.id.missingItems)).setText(String.format(getString(R.string.sub_of_total), stop.getMissingItemCount(), totalCount));

        ((TextView) findViewById(R.id.stopAddress)).setText(String.format(getString(R.string.customer_name_and_address), stop.getContactName(), stop.getAddress().getFormattedAddress()));
        // A single Stop shows its shipment number. Any other IStop shows the count of its child
        // stops, for example "3 ORDERS".
        if (stop instanceof Stop) {
            ((TextView) findViewById(R.id.shipmentNumber)).setText(((Stop) stop).getShipment().number);
        } else {
            ((TextView) findViewById(R.id.shipmentNumber)).setText(String.format("%d ORDERS", stop.getStops().size()));
        }

        setEmail();
        setDisclaimerText();
        setupAdditionalServices();
        setupItemConditions();
    }

    private void setDisclaimerText() {
        ((TextView) findViewById(R.id.disclaimerText)).setText(getDisclaimerText());
    }

    private String getDisclaimerText() {
        String message = stop.getDisclaimerMessage();
        // Falls back when the stop's message is null or empty. A stop type equal to the Pickup
        // name gets the tendered-by text; every other type gets the received-by text.
        if (Utility.isNullOrEmpty(message))
            message = getResources().getString(stop.getStopType().equals(StopType.Pickup.toString()) ? R.string.DisclaimerTenderedBy : R.string.DisclaimerReceivedBy);
        return message;
    }

    private void setEmail() {
        // The email row shows only for a Stop that captures notification email and an intent extra
        // "NotificationEmailIds" that is not empty. In every other case the row is hidden.
        if (stop instanceof Stop && stop.shouldCaptureNotificationEmail()) {
            String emailFromIntent = getIntent().getStringExtra("NotificationEmailIds");
            if (emailFromIntent.isEmpty())
                findViewById(R.id.emailAddresseRow).setVisibility(View.GONE);
            else
                ((TextView) findViewById(R.id.emailAddress)).setText(String.format(ETrackApp.getApp().getString(R.string.email_list), getIntent().getStringExtra("NotificationEmailIds")));
        } else findViewById(R.id.emailAddresseRow).setVisibility(View.GONE);
    }

    private void setupItemConditions() {
        // Shows the number of current item conditions when the stop has any.
        if (!stop.hasCurrentItemConditions()) findViewById(R.id.readOnlyItemConditionsRow).setVisibility(View.GONE);
        else {
            findViewById(R.id.readOnlyItemConditionsRow).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.itemConditions)).setText(String.valueOf(stop.getCurrentItemConditionsCount()));
        }
    }

    private void setupAdditionalServices() {
        if (!stop.hasServices()) findViewById(R.id.additionalServicesRow).setVisibility(View.GONE);
        else {
            int numberOfCompleteServices = 0;
            int totalNumberOfServices = 0;
            String servicesString;
            boolean isIncompleteServicesCompletedThroughOtherDevices = false;
            // Counts services across every child stop. A service with no status transaction sets
            // the flag, and then only the total is shown. For example, with 4 services where 2 are
            // marked done, 1 is not done and 1 has no transaction, the row shows "4". If that last
            // service had a not-done transaction, it would show 2 against 4 through
            // scanned_item_vs_total_item.
            for (final Stop stopOfService : stop.getStops()) {
                for (final Service service : stopOfService.getServices()) {
                    final StopServiceStatusTransaction transaction = StopServiceStatusTransaction.getTransaction(service);
                    if (transaction != null && transaction.markedAsDone) ++numberOfCompleteServices;
                    if (transaction == null)
                        isIncompleteServicesCompletedThroughOtherDevices = true;
                    ++totalNumberOfServices;
                }
            }
            if (isIncompleteServicesCompletedThroughOtherDevices)
                servicesString = String.valueOf(totalNumberOfServices);
            else {
                servicesString = String.format(Utility.getResourceString(R.string.scanned_item_vs_total_item), numberOfCompleteServices, totalNumberOfServices);
            }

            findViewById(R.id.additionalServicesRow).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.additionalServices)).setText(String.valueOf(servicesString));
        }
    }

    public void onResetSignature(final View view) {
        ((SignatureView) findViewById(R.id.signatureView)).reset();
    }

    private void setStop() {
        // RouteStore picks the stop from the data carried by the launching intent.
        stop = RouteStore.getInstance().getStopBy(getIntent());
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Returns true for every item, so all menu selections are consumed; only home leads to
        // finishActivity.
        if (item.getItemId() == android.R.id.home) finishActivity();
        return true;
    }

    @Override
    public void onBackPressed() {
        finishActivity();
    }

    private void finishActivity() {
        // With customer checklist items the user must confirm leaving through
        // checklist_reset_message. "No" dismisses the dialog and stays on this screen.
        if (stop.hasCustomerChecklistItems()) showChecklistResponseAlert();
        else finish();
    }

    private void showChecklistResponseAlert() {
        new EtrackAlertDialogBuilder(this).setMessage(R.string.checklist_reset_message).setTitle(R.string.confirm).
                setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        finish();
                    }
                }).setNegativeButton(R.string.no, null).show();

    }

    /**
     * Checks only the trimmed length: "  Al " trims to "Al" and fails, while "Ann" passes.
     */
    public boolean isFirstNameValid(final String proofOfDelivery) {
        return (proofOfDelivery.trim().length() >= 3);
    }

    public void onSaveSignature(final View view) {
        final SignatureView signatureView = (SignatureView) findViewById(R.id.signatureView);

        if (!signatureView.isValid()) {
            // Duration 0 is Toast.LENGTH_SHORT.
            Toast.makeText(this, R.string.signature_unacceptable, 0).show();
            return;
        }

        Utility.logInfo("CustomerSignatureActivity", "onSaveSignature");
        showShortToast(getString(R.string.signature_captured));
        // The image is written before the printed name is validated, so a rejected name still
        // leaves the image saved.
        ImageService.resizeAndSavePngImage(signatureView.getBitmap(), stop.getCustomerSignatureImagePath());

        // Three outcomes follow a valid name: a barcode alert, a load-out scan through
        // stopHandler, or direct completion with "MNC".
        if (isProofOfDeliveryValid()) {
            if (stop.loadInOutScanEnabled()) {
                // Load scanning is enabled but there is no checkout barcode, so the user is
                // offered manual completion instead.
                if (Utility.isNullOrEmpty(stop.checkOutBarcode())) {
                    displayUnableToScanBarcodeAlert();
                } else {
                    stopHandler.loadOutScan();
                }
            } else {
                completeStop("MNC");
            }
        }
    }



    /**
     * Cancel leaves the stop open on this screen; "complete manually" completes with "MNC".
     */
    private void displayUnableToScanBarcodeAlert() {
        new EtrackAlertDialogBuilder(this)
                .setTitle(getString(R.string.unable_to_scan_barcode))
                .setMessage(getString(R.string.unable_to_scan_barcode_message))
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.complete_manually), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        completeStop("MNC");
                    }
                }).show();
    }

    private boolean isProofOfDeliveryValid() {
        // Reads the printed name from signedByEditView; completeStop reads the same field again.
        String proofOfDelivery = ((TextView) findViewById(R.id.signedByEditView)).getText().toString();

        if (!isFirstNameValid(proofOfDelivery)) {
            showShortToast(getString(R.string.pod_validation_message));
            return false;
        }
        return true;
    }

    private void completeStop(String mobileAppCompletionCode) {
        // The flag is set before any work, so re-entry during or after completion does nothing.
        if(!completeFlag) {
            completeFlag = true;
            String proofOfDelivery = ((TextView) findViewById(R.id.signedByEditView)).getText().toString();
            // Sends the printed name, the notification emails from the intent, the completion code
            // and the survey preference pKey.
            new StopService().completeStop(stop, proofOfDelivery, getIntent().getStringExtra("NotificationEmailIds"), mobileAppCompletionCode, selectedRadioButtonId);
            // Only non-pickup stops record a completion.
            if (!stop.isPickup()) {
                stop.recordCompletion();
            }
            Analytic.setData("Activity", "SaveSignature", "CustomerSignatureActivity", null);
            Analytic.setData("Activity", (stop.isPickup()) ? "CapturedTenderedSignature" : "CapturedReceiverSignature",
                    "CustomerSignatureActivity", null);
            gotoStopsActivity();
        }
    }

    private void gotoStopsActivity() {
        // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing StopsActivity in the
        // task. The route key is passed along, and this screen finishes.
        startActivity(new Intent(getBaseContext(), StopsActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("routePKey", stop.getRoutePKey()));
        finish();
    }

    public void onTapToViewDisclaimer(View view) {
    	List<AdditionalDisclaimer> disclaimerMessages = stop.getDisclaimers();
    	
    	// More than one disclaimer opens a separate screen. Zero or one shows a dialog with
    	// getDisclaimerText(): the stop's message or the default text, not the list entry.
    	if(disclaimerMessages.size() > 1){
	    	Intent disclaimerIntent = new Intent(this, AdditionalDisclaimersActivity.class);    	    
	        startActivity(addStopInformationToIntent(disclaimerIntent, stop));
    	} else {
    		new EtrackAlertDialogBuilder(this)
    		.setTitle(R.string.disclaimer_alert_title)
    		.setCancelable(false)
    		.setMessage(getDisclaimerText())
            .setPositiveButton(getResources().getString(R.string.ok), null).show();
    	}    	
    }

    public void onTapToChangeServiceVerificationPreference(View view) {
    	View serviceCallPreferenceView = getLayoutInflater().inflate(R.layout.service_call_preference_dialog, null);
    	final RadioGroup serviceCallPreferenceRadioGroup = (RadioGroup)serviceCallPreferenceView.findViewById(R.id.selected_preference);
    	// The theme is set before addRadioButtons, so the buttons created afterwards are built
    	// under it.
    	serviceCallPreferenceRadioGroup.getContext().setTheme(R.style.radioButton);

    	addRadioButtons(serviceCallPreferenceRadioGroup);
    	// Works because each button's id is its SurveyCallType pKey, so the stored pKey selects
    	// the matching button.
    	serviceCallPreferenceRadioGroup.check(selectedRadioButtonId);

    	AlertDialog.Builder builder =  new EtrackAlertDialogBuilder(this);
        builder.setTitle("Service Verification Preference");
        builder.setView(serviceCallPreferenceView);
        builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// With no button checked this is -1, which matches no pKey, so the label stays
            	// unchanged.
            	selectedRadioButtonId = serviceCallPreferenceRadioGroup.getCheckedRadioButtonId();
            	for(SurveyCallType surveyCallType: serviceVerificationPreferenceList) {
            		if(surveyCallType.pKey == selectedRadioButtonId) { 
            			TextView callPreference = (TextView) findViewById(R.id.preferenceSelected);
            			String selectedSurveyCallType = "<b>" + surveyCallType.name + "</b>" + " Tap to Change";
            			callPreference.setText(Html.fromHtml(selectedSurveyCallType));
            		}
            	}
            }
       });

        builder.setNegativeButton("Cancel", null);

        AlertDialog dialog = builder.create();
        dialog.show();
        // The window is widened to full width after show(), with height fitting the content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public RadioGroup addRadioButtons(RadioGroup radioGroup) {
    	for(SurveyCallType surveyCallType: serviceVerificationPreferenceList) {
    		RadioButton radioButton = new RadioButton(radioGroup.getContext());
            // Using pKey as the view id lets check() and getCheckedRadioButtonId() map straight
            // back to survey types.
            radioButton.setId(surveyCallType.pKey);
            radioButton.setText(surveyCallType.description);
            radioButton.setTextColor(getResources().getColor(R.color.xpo_black));
            radioGroup.addView(radioButton);
        }
        return radioGroup;
    }

    /**
     * Only results for request code REQUEST_LOAD_OUT_SCAN count. Result CompletedManually completes
     * with "MNC", CompletedByScan with "LSC", and CompletionCancelled or any other code leaves the
     * stop open on this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ( requestCode == Constants.RequestCode.REQUEST_LOAD_OUT_SCAN &&  resultCode != Constants.ResultCodes.CompletionCancelled ) {
            // completeStop's flag keeps a result arriving after completion from completing the
            // stop again.
            if(resultCode == Constants.ResultCodes.CompletedManually)
                completeStop("MNC");

            if(resultCode == Constants.ResultCodes.CompletedByScan)
                completeStop("LSC");
        }
    }
}
