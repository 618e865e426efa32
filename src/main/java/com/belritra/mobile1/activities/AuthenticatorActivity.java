/*
 * Login screen that prefills the saved user name, shows a help link, a forgot-password link and
 * the app version, and lets an environment be picked from a list whose last entry asks for a
 * custom URL. onLogin checks connectivity and the form, then a background thread checks server
 * reachability and authenticates, posting the result through the handler to handleMessage on the
 * main thread. On success the token is stored, stale local data is cleared, a repeating sync alarm
 * is scheduled, the Firebase instance ID is reset, location alarms start if permission is already
 * granted, and the screen finishes with RESULT_OK.
 */
package com.belritra.mobile1.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belritra.mobile1.R;
import com.belritra.mobile1.controls.EtrackAlertDialogBuilder;
import com.belritra.mobile1.framework.Analytic;
import com.belritra.mobile1.framework.LogHelper;
import com.belritra.mobile1.framework.RestHelper;
import com.belritra.mobile1.framework.RestHelper.NetworkEnvironment;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.AuthenticationToken;
import com.belritra.mobile1.model.data.transactions.CompletedShipmentTransaction;
import com.belritra.mobile1.services.AuthenticationService;
import com.belritra.mobile1.services.GeoLocationService;
import com.belritra.mobile1.syncadapter.AlarmReceiver;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.util.ArrayList;

public class AuthenticatorActivity extends BaseActivity {

    // UI references.
    private EditText userName = null;
    private EditText password = null;
    private TextView environmentButton = null;
    /**
     * Created on the thread that builds the activity, which is the main thread, so runnables
     * posted from the login thread run where views can be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Environment options in display order, so a dialog position is also an index into this list;
     * rebuilt after a custom URL is saved.
     */
    private ArrayList<NetworkEnvironment> items;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns off the window transition; the screen runs its own scale animations in
        // startAnimation instead.
        overridePendingTransition(0, 0);
        setContentView(R.layout.activity_authenticator);
        Utility.setStatusBarColor(getWindow(), this, R.color.xpo_white);

        startAnimation();

        // Set up the login form.
        userName = (EditText) findViewById(R.id.userName);
        password = (EditText) findViewById(R.id.password);
        environmentButton = (TextView) findViewById(R.id.btnEnvironment);
        items = (new NetworkEnvironment()).getEnvironmentOptions();

        environmentButton.setText(getString(R.string.environment) + ": " + Settings.getInstance().getSelectedEnvironment().environmentName);
        environmentButton.setVisibility(View.GONE);


        userName.setText(Settings.getInstance().getUserName());

        // Focus goes to the form container so neither text field starts focused.
        findViewById(R.id.linearLayout).requestFocus();

        initHelpLink();

        TextView forgotPassword = (TextView) findViewById(R.id.forgotPassword);
        // The link look is produced by wrapping the text in an HTML underline tag and parsing it
        // with Html.fromHtml.
        String rawForgotPassword = "<u>" + Utility.getResourceString(R.string.forgot_password_text) + "</u>";

        forgotPassword.setText(Html.fromHtml(rawForgotPassword));
        forgotPassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ETrackApp.getCurrentActivity(), ForgotPasswordActivity.class);
                startActivity(intent);
            }
        });
        TextView applicationVersion = (TextView) findViewById(R.id.applicationVersion);

        applicationVersion.setText(String.format(getString(R.string.version), Settings.getAppVersionName()));

        Analytic.sendScreenView("AuthenticatorActivity");
    }

    private void startAnimation() {
        View logoContainer = findViewById(R.id.logo_header);
        Animation animationScaleDownLogo = AnimationUtils.loadAnimation(getBaseContext(), R.anim.scale_down_login);
        logoContainer.startAnimation(animationScaleDownLogo);

        View formContainer = findViewById(R.id.linearLayout);
        Animation animationScaleUp = AnimationUtils.loadAnimation(getBaseContext(), R.anim.scale_up_login);
        formContainer.startAnimation(animationScaleUp);
    }

    private void initHelpLink() {
        TextView helpTextView = (TextView) findViewById(R.id.helpText);
        String supportUrl = Settings.getInstance().getSupportUrl();

        // A null support URL hides the help text with INVISIBLE, so its space in the layout stays
        // reserved.
        if (supportUrl == null) {
            helpTextView.setVisibility(View.INVISIBLE);
        } else {
            // Every '#' in the help string is replaced by the support URL, so a placeholder such
            // as href="#" becomes a real link that LinkMovementMethod makes clickable.
            String helpHtml = getString(R.string.authenticator_help_text).replace("#", supportUrl);
            helpTextView.setText(Html.fromHtml(helpHtml));
            helpTextView.setMovementMethod(LinkMovementMethod.getInstance());
            helpTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utility.logInfo("ETrack_General", "AuthenticatorActivity actually resumed");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finishAffinity also closes the activities below this one in the task, so back from the
        // login screen leaves the app.
        finishAffinity();
    }

    @Override
    public boolean canShowAppUpdateAlert() {
        // The login screen opts out of the app update alert.
        return false;
    }

    public void onEnvironmentSelection(View v) {
        EtrackAlertDialogBuilder dailog = new EtrackAlertDialogBuilder(this);
        dailog.setTitle(getString(R.string.select_environment));
        dailog.setItems(getEnvironmentsForDisplay(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The last position opens the custom URL prompt. With four names, tapping index 3
                // prompts for a URL, while indexes 0 to 2 select items.get(index) directly.
                if (getEnvironmentsForDisplay().length == item + 1) {
                    // show dailog and ask for custom url
                    getCustomUrlFromUser();
                } else {
                    NetworkEnvironment selectedEnvironment = items.get(item);
                    RestHelper.setEnvironment(selectedEnvironment, item);
                    environmentButton.setText(getString(R.string.environment) + ": " + selectedEnvironment.environmentName);
                    Utility.logInfo("ETrack_RequestManager", String.format("Environment selected: %s - %s", selectedEnvironment.environmentName, selectedEnvironment.environmentUrl));
                }
            }
        });
        dailog.create().show();
    }

    private void reloadEnvironments() {
        // Rebuilt so the newly saved custom URL shows up in the option list.
        items = (new NetworkEnvironment()).getEnvironmentOptions();
    }

    private void getCustomUrlFromUser() {

        LayoutInflater li = getLayoutInflater();
        View promtpsView = li.inflate(R.layout.popup_custom_url, null);
        final Dialog dialog = new Dialog(this, R.style.AppTheme_Dialog);
        dialog.setContentView(promtpsView);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        final EditText customUrlEditText = (EditText) promtpsView.findViewById(R.id.custom_url);

        dialog.setTitle("Enter custom url");
        dialog.show();
        customUrlEditText.requestFocus();
        // The field is prefilled with the previously saved custom URL so it can be edited rather
        // than retyped.
        customUrlEditText.setText(Settings.getInstance().getCustomUrl());


        promtpsView.findViewById(R.id.ra_ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String customUrl = String.valueOf(customUrlEditText.getText());

                // An empty entry closes the dialog without saving a URL or changing the
                // environment.
                if (customUrl.isEmpty()) {
                    dialog.cancel();
                    dialog.dismiss();
                    return;
                }
                Settings.getInstance().setCustomUrl(customUrl);
                reloadEnvironments();


                // This takes the last option as the custom environment, matching the position the
                // selection dialog reserves for it.
                NetworkEnvironment selectedEnvironment = items.get(items.size() - 1);
                RestHelper.setEnvironment(selectedEnvironment, items.size() - 1);
                environmentButton.setText(getString(R.string.environment) + ": " + selectedEnvironment.environmentName);
                Utility.logInfo("ETrack_RequestManager", String.format("Environment selected: %s - %s", selectedEnvironment.environmentName, selectedEnvironment.environmentUrl));
                dialog.cancel();
                dialog.dismiss();

            }
        });

        promtpsView.findViewById(R.id.ra_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
                dialog.dismiss();
            }
        });
    }

    /**
     * Names are added in list order so that a dialog position maps straight back to items.
     */
    private String[] getEnvironmentsForDisplay() {
        ArrayList<String> data = new ArrayList<>();
        for (NetworkEnvironment networkEnvironment : items) {
            data.add(networkEnvironment.environmentName);
        }

        return data.toArray(new String[data.size()]);
    }

    // Executed when Sign in button pressed.
    public void onLogin(View v) {
        // Local connectivity is checked first; without it only a toast is shown and no thread
        // starts.
        if (!Utility.canConnectToInternet()) {
            Toast.makeText(this, getResources().getString(R.string.no_internet_message), Toast.LENGTH_SHORT).show();
        } else if (validateInput()) {

            Settings.getInstance().setShouldUpdateChatroomsOnAuthenticationComplete(false);

            showProgress(getString(R.string.authentication_message));

            final AuthenticatorActivity activity = this;

            // Reachability and authentication are network calls, so they run off the main thread.
            Thread t = new Thread() {
                @Override
                public void run() {
                    // When the server is unreachable authentication is skipped and the token is
                    // null; handleMessage uses the flag to tell this apart from bad credentials.
                    final boolean isServerReachable = Utility.isOnline();
                    // The user name is trimmed but the password is sent exactly as typed.
                    final AuthenticationToken token = isServerReachable ? new AuthenticationService().authenticate(userName.getText().toString().trim(), password.getText().toString()) : null;

                    handler.post(new Runnable() {
                        public void run() {
                            activity.handleMessage(isServerReachable, token);
                        }
                    });
                }
            };

            t.start();
        }
    }

    /**
     * Runs on the main thread and chooses one of three outcomes: server unreachable, credentials
     * rejected, or signed in.
     */
    private void handleMessage(boolean isServerReachable, AuthenticationToken token) {
        hideProgress();

        if (!isServerReachable) {
            Analytic.setData("Activity", "ServerUnreachableError", "AuthenticatorActivity", null);


            String unableToReachServerMessage = getResources().getString(R.string.unable_to_reach_server);
            Toast.makeText(this, unableToReachServerMessage, Toast.LENGTH_SHORT).show();
        } else if (token == null || !token.getIsSucceeded()) {
            // A null token falls back to the generic invalid-credential text; a token that reports
            // failure shows its own message.
            String message = token == null ? getString(R.string.invalid_credential_message) : token.getMessage();

            Analytic.setData("Activity", "InvalidCredentials", "AuthenticatorActivity", null);

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else {
            Analytic.setData("Activity", "SuccessAuthentication", "AuthenticatorActivity", null);


            Settings.getInstance().loginDriver(token);
            Utility.Storage.deleteContractorSignature();
            CompletedShipmentTransaction.deleteOld();
            configureSync();
            LogHelper.logDriverLoggedInSuccessfully(token);
            // The Firebase instance ID is deleted so the device gets a fresh push token after this
            // login.
            deleteCurrentFCMToken();

            // Location alarms start only if coarse location was already granted; no permission
            // request is made here.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                GeoLocationService.startAlarm();

            Utility.logInfo("ETrack_General", "AuthenticatorActivity actually resumed");

            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    private void deleteCurrentFCMToken() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // A failed delete is only printed; onPostExecute still runs and requests a
                    // token.
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Requesting the token after the delete prompts Firebase to issue a new one for
                // the new instance.
                FirebaseInstanceId.getInstance().getToken();
            }
        }.execute();
    }

    private void configureSync() {
        Intent syncIntent = new Intent(this, AlarmReceiver.class);
        // FLAG_CANCEL_CURRENT cancels any earlier pending intent for this receiver and request
        // code, so a repeated login replaces the previous alarm rather than adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, syncIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // 1000 * 60 = 60,000 ms, a one-minute interval.
        long INTERVAL_RELEASE = 1000 * 60;

        AlarmManager alarmM = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Inexact repeating lets the system shift deliveries to batch wakeups, and RTC_WAKEUP
        // wakes the device when an alarm is due.
        alarmM.setInexactRepeating(AlarmManager.RTC_WAKEUP, INTERVAL_RELEASE, INTERVAL_RELEASE, pendingIntent);
    }

    /**
     * Checks both fields on every call, so both errors can show at once; returns true only when
     * neither is blank.
     */
    private boolean validateInput() {
        boolean cancel = false;

        boolean isUsernameEmpty = userName.getText().toString().trim().isEmpty();
        // A whitespace-only password counts as empty here, even though a non-empty password is
        // sent untrimmed.
        boolean isPasswordEmpty = password.getText().toString().trim().isEmpty();

        ((TextInputLayout) userName.getParent().getParent()).setError(null);
        ((TextInputLayout) password.getParent().getParent()).setError(null);

        if (isUsernameEmpty) {
            ((TextInputLayout) userName.getParent().getParent()).setError("Username is required.");
            userName.setError(null);
            userName.requestFocus();
            cancel = true;
        }

        // The password is checked after the user name, so when both are blank the focus ends on
        // the password field.
        if (isPasswordEmpty) {
            ((TextInputLayout) password.getParent().getParent()).setError("Password is required.");
            userName.setError(null);
            password.requestFocus();
            cancel = true;
        }

        return !cancel;
    }
}
