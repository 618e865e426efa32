/*
 * Collects a feedback report and queues it for upload. The report holds a chosen type, a trimmed
 * description of at most 500 characters, a phone number and images picked in ImagePickerActivity.
 * Back and Up both go through showMessageIfAttachmentArePresent, which asks for confirmation only
 * when images were picked. Sending first validates the form in onSendFeedback. sendFeedback then
 * saves a queued FeedbackTransaction, attachImages saves one queued FeedbackImageTransaction per
 * resized image, and an upload request for the transaction's id is enqueued. The files field is
 * the only state shared by these steps.
 */
package com.belritra.mobile1.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.belritra.mobile1.R;
import com.belritra.mobile1.controls.EtrackAlertDialogBuilder;
import com.belritra.mobile1.controls.PhoneNumberEditText;
import com.belritra.mobile1.framework.Constants;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.ImageDetail;
import com.belritra.mobile1.model.RequestType;
import com.belritra.mobile1.model.TransactionStatus;
import com.belritra.mobile1.model.data.transactions.FeedbackImageTransaction;
import com.belritra.mobile1.model.data.transactions.FeedbackTransaction;
import com.belritra.mobile1.model.data.transactions.UploadRequest;
import com.belritra.mobile1.services.ImageService;

import java.io.File;
import java.util.ArrayList;

public class FeedbackActivity extends BaseActivity {
	/**
	 * Upper bound on the trimmed description; a 501-character description is rejected with a toast
	 * that shows this number.
	 */
	private static final int MAX_FEEDBACK_LIMIT = 500;
	private RadioGroup feedbackType;
	/**
	 * Image paths from the picker's "FILES" extra: null before any result, and an empty list after
	 * a result that returned none.
	 */
	private ArrayList<String> files;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_feedback);
		this.feedbackType = (RadioGroup) findViewById(R.id.feedback_type_radio_group);
		EditText phoneNumberEditText = (EditText) this.findViewById(R.id.feedback_phone);
		// Prefills the field with the number that an earlier send stored in Settings.
		phoneNumberEditText.setText(Settings.getInstance().getPhoneNumber());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		this.getMenuInflater().inflate(R.menu.feedback_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up and send are consumed here; other items return whatever the base class returns.
		boolean returnValue = true;
		int id = item.getItemId();

		if (id == android.R.id.home) {
			showMessageIfAttachmentArePresent();
		} else if (id == R.id.send_feedback) {
			onSendFeedback();
		} else {
			returnValue = super.onOptionsItemSelected(item);
		}

		return returnValue;
	}

	@Override
	public void onBackPressed() {
		showMessageIfAttachmentArePresent();
	}
	
	
	/**
	 * Finishes at once when nothing is attached; otherwise shows a Yes/No dialog where only Yes
	 * finishes, so No keeps the activity and its picked images.
	 */
	private void showMessageIfAttachmentArePresent(){
		if(files == null || files.size() == 0){
			this.finish();
			return;
		}
		new EtrackAlertDialogBuilder(this)
		.setMessage(this.getString(R.string.feedback_attachment_message))
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				FeedbackActivity.this.finish();
			}
		})
		.setNegativeButton(R.string.no, null)
		.show();
	}
	
	private void onSendFeedback() {
		int selectedFeedbackType = feedbackType.getCheckedRadioButtonId();
		EditText descriptionTextField;
		String description;
		PhoneNumberEditText phoneNumberEditText;
		String phoneNumber;

		// getCheckedRadioButtonId returns -1 when no button is checked. Checks run in this order:
		// type, empty text, length, phone. The first failure shows a toast and nothing is sent.
		if (selectedFeedbackType == -1) {
			super.showShortToast(getString(R.string.feedback_select_type_message));
		}
		/* validate text */
		else {
			descriptionTextField = (EditText) this.findViewById(R.id.feedback_text);
			description = descriptionTextField.getText().toString().trim();
			if (Utility.isNullOrEmpty(description)) {
				super.showShortToast(getString(R.string.feedback_provide_text_message));
			} else if (description.length() > MAX_FEEDBACK_LIMIT) {
				super.showShortToast(getString(R.string.feedback_length_exceeded_message, MAX_FEEDBACK_LIMIT));
			} else {
				phoneNumberEditText = (PhoneNumberEditText) this.findViewById(R.id.feedback_phone);
				if (!phoneNumberEditText.isValid()) {
					super.showShortToast(getString(R.string.feedback_invalid_phone));
				} else {
					phoneNumber = phoneNumberEditText.getPhoneNumber();
					// The number is stored only when hasValidPhoneNumber also holds; the send goes
					// ahead whenever isValid passes.
					if (phoneNumberEditText.hasValidPhoneNumber()) {
						Settings.getInstance().setPhoneNumber(phoneNumber);
					}
					((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
							descriptionTextField.getWindowToken(), 0);
					this.sendFeedback(selectedFeedbackType, description, phoneNumber);
				}
			}
		}
	}

	private void sendFeedback(int selectedFeedbackType, String description, String phoneNumber) {
		// Disabled before anything is queued, so this feedback cannot be queued twice from this
		// screen.
		this.findViewById(R.id.send_feedback).setEnabled(false);
		// The label text of the checked radio button, not its id, is stored as the feedback type.
		CharSequence feedbackTypeIs = ((RadioButton) this.findViewById(selectedFeedbackType)).getText();
		FeedbackTransaction transaction = new FeedbackTransaction();
		transaction.mapFrom(feedbackTypeIs.toString(), description, phoneNumber);
		transaction.transactionStatus = TransactionStatus.Queued;
		// Saved before attachImages and before getId is read, because the image rows and the
		// upload request both refer to this saved transaction.
		transaction.save();
		
		attachImages(transaction);

		UploadRequest.buildFor(transaction.getId(), RequestType.Feedback).post().toUrl("rest/api/2/issue")
				.andPriorityMedium().enqueue();

		// Both OK and any other dismissal finish the activity.
		new EtrackAlertDialogBuilder(this).setTitle(R.string.feedback_sent_title)
				.setMessage(getString(R.string.feedback_sent_message, getString(R.string.app_name)))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						FeedbackActivity.this.finish();
					}
				}).setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						FeedbackActivity.this.finish();
					}
				}).show();
	}
	
	private void attachImages(FeedbackTransaction transaction){
		String feedbackImageDir;
		// A null list means the picker never returned, so there is nothing to attach.
		if(files == null)
			return;
		feedbackImageDir = Utility.Storage.getFeedbackImageDirectory();
		for (String file : files) {
			try{
			File imageFile = new File(file);
			// The resized copy keeps the source file's name and is placed in the feedback image
			// directory.
			String resizedFilePath = Utility.Storage.getPath(feedbackImageDir, imageFile.getName());

			ImageService.resizeAndSaveJpgImageTo(file, resizedFilePath);
			FeedbackImageTransaction imageTransaction = new FeedbackImageTransaction();
			imageTransaction.mapFrom(transaction, resizedFilePath);
			imageTransaction.transactionStatus = TransactionStatus.Queued;
			imageTransaction.save();
			}catch(Exception ex){
				Utility.logException("ETrack_ImageService", ex, String.format("There was a problem resizing and saving feedback image: '%s'", file));
			}

		}
	}
	/**
	 * Passes the current selection, a temporary directory for picks and a limit of 5 files to the
	 * picker.
	 */
	public void onAttach(MenuItem menuItem){
		Intent intent = new Intent(this, ImagePickerActivity.class)
		.putExtra("FILES", ImageDetail.mapToImageDetailList(files))
		.putExtra("imageFilePath", Utility.Storage.getFeedbackImageTempDirectory())
		.putExtra("MAX_FILES_ALLOWED", 5);
		
		// Request code REQUEST_IMAGE must match the check in onActivityResult.
		this.startActivityForResult(intent, Constants.RequestCode.REQUEST_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == Constants.RequestCode.REQUEST_IMAGE
				&& resultCode == RESULT_OK) {
			ArrayList<String> tFiles = data.getStringArrayListExtra("FILES");
			// An OK result with no files resets the selection to an empty list, so Back then
			// finishes without asking; other results leave the selection unchanged.
			if (tFiles == null || tFiles.size() == 0) {
				files = new ArrayList<String>();
			} else
				files = tFiles;
		}
	}
}
