/*
 * Lets a user request a password reset by email address. onContinue checks connectivity, a
 * non-empty address and an address pattern, logging an analytics event for each rejection, and
 * then starts SubmitRequest. That task shows a progress dialog and posts the address to
 * authentication/forgotpassword in the background. Back on the UI thread, it shows a toast if the
 * response has an error, and otherwise a dialog with the server's message. A successful reply also
 * replaces the contact-support link with the URL the server returns.
 */
package com.belritra.mobile1.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belritra.mobile1.R;
import com.belritra.mobile1.controls.EtrackAlertDialogBuilder;
import com.belritra.mobile1.framework.Analytic;
import com.belritra.mobile1.framework.Constants;
import com.belritra.mobile1.framework.RestHelper;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.framework.WebResponse;
import com.belritra.mobile1.model.ForgotPasswordResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends BaseActivity {
	/**
	 * Bound in onResume, so null until the first resume; onContinue checks for that.
	 */
	EditText email;
	TextView contactSupport;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);

		Analytic.sendScreenView("ForgotPasswordActivity");
	}

	@Override
	public void onResume() {
		super.onResume();
		email = (EditText) findViewById(R.id.email_text);
		// Pressing Done on the keyboard acts like tapping Continue, and the keyboard is then
		// hidden.
		email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					findViewById(R.id.continue_button).performClick();
					InputMethodManager imm = (InputMethodManager) ForgotPasswordActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(email.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
					handled = true;
				}
				return handled;
			}
		});
		contactSupport = (TextView) findViewById(R.id.contact_support);
		// LinkMovementMethod makes the anchor produced by Html.fromHtml respond to taps.
		contactSupport.setText(Html.fromHtml("<a href=\"http://www.carrier-support.example/contact-us/\">CONTACT SUPPORT</a>."));
		contactSupport.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The base class is called first, but only Up returns true; every other item returns
		// false.
		super.onOptionsItemSelected(item);
		boolean state = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				state = true;
				break;
		}
		return state;
	}

	@Override
	public boolean canShowAppUpdateAlert() {
		return false;
	}

	public void onContinue(View view) {
		if (!Utility.canConnectToInternet()) {
			this.showToast(Utility.getResourceString(R.string.no_internet_message));
			Analytic.setData("Activity", "NoNetworkWarning", "ForgotPasswordActivity", null);
		}
		else if (email == null || email.getText().toString().length() == 0) {
			this.showToast(Utility.getResourceString(R.string.email_not_valid));
			Analytic.setData("Activity", "InvalidEmailWarning", "ForgotPasswordActivity", null);
		}
		else if (!email.getText().toString().matches("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*")) {
			this.showToast(Utility.getResourceString(R.string.email_not_valid));
			Analytic.setData("Activity", "InvalidEmailWarning", "ForgotPasswordActivity", null);
		}
		else {
			SubmitRequest task = new SubmitRequest(this, email.getText().toString());
			task.execute();
		}
	}

	public void showToast(String msg) {
		Toast t = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		t.show();
	}

	private class SubmitRequest extends AsyncTask<Void, Void, WebResponse> {
		ProgressDialog progressDialog;
		/**
		 * The activity that started the task; it hosts the progress dialog and the result dialog.
		 */
		Context context;
		String emailAddress;

		SubmitRequest(Context ctx, String email) {
			this.context = ctx;
			emailAddress = email;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(Utility.getResourceString(R.string.sending_forgot_password_request_please_wait));
			progressDialog.show();
		}

		@Override
		protected WebResponse doInBackground(Void... params) {
			// Request times out after TimeoutThirtySeconds, i.e. 30 seconds.
			return new RestHelper().setTimeOut(Constants.TimeoutThirtySeconds).Post("authentication/forgotpassword", getRequestData());
		}

		@Override
		protected void onPostExecute(WebResponse response) {
			// Dismissed first on both the error path and the success path.
			progressDialog.dismiss();
			if (response.hasError) {
				showToast(Utility.getResourceString(R.string.error_in_forgot_password_request));
				Analytic.setData("Activity", "FailureReset", "ForgotPasswordActivity", null);
			}
			else {
				ForgotPasswordResponse forgotPasswordResponse = new ForgotPasswordResponse(response.responseText);

				// The message dialog below is shown whether or not the reset succeeded; only
				// success updates the link and logs SuccessReset.
				if (forgotPasswordResponse.getIsSucceeded()) {
					contactSupport.setText(Html.fromHtml(String.format("<a href=%s>CONTACT SUPPORT</a>.", forgotPasswordResponse.contactUrl)));
					Analytic.setData("Activity", "SuccessReset", "ForgotPasswordActivity", null);
				}

				new EtrackAlertDialogBuilder(context).setMessage(forgotPasswordResponse.getMessage()).setPositiveButton(Utility.getResourceString(R.string.ok_button_text), null).show();
			}
		}

		private String getRequestData() {
			try {
				// Request body is {"userName": emailAddress}.
				return new JSONObject().put("userName", emailAddress).toString();
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
