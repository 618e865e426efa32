/*
 * Entry screen that routes the user through splash or login, then the contractor signature screen,
 * and finally the routes list. onCreate starts splash, or login when launched with isLogOut, both
 * for a result. Each returning child screen triggers showNextActivity, which picks the next screen
 * from the login state and whether a contractor signature is stored. On the signature path a full
 * download starts first; otherwise notification registration and geofencing start before the
 * routes screen replaces this one.
 */
package com.belritra.mobile1.activities;

import android.content.Intent;
import android.os.Bundle;

import com.belritra.mobile1.R;
import com.belritra.mobile1.framework.AppCache;
import com.belritra.mobile1.framework.Constants;
import com.belritra.mobile1.framework.Firebase.FirebaseConnectionManager;
import com.belritra.mobile1.framework.GcmHandler;
import com.belritra.mobile1.framework.GeofenceManager;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.syncadapter.DownloadManager;

public class StartupActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getBooleanExtra("isLogOut", false)){
            showLoginActivity();
        } else {
            showSplashActivity();
        }

        // startActivityForResult returns at once, so this line and the ones below run while the
        // first child screen is opening.
        Utility.Storage.createDirectories();

        AppCache.getInstance().isRunning = true;
        Utility.setStatusBarColor(getWindow(), this, R.color.xpo_white);
    }

    public void showNextActivity() {
        if (!Utility.isLoggedIn()) {
            showLoginActivity();
        } else {
            // Started for any logged-in user, before the signature check.
            FirebaseConnectionManager.getInstance().start();

            if (!isSignaturePresent()) {
                DownloadManager.getInstance().startFullDownload();
                showSignatureActivity();
            } else {
                // GCM registration depends on the notifications setting, while geofencing starts
                // either way.
                if (Settings.getInstance().showNotifications())
                    GcmHandler.registerOnGcm();
                GeofenceManager.getInstance().startGeofencing();
                showRoutesActivity();
            }
        }
    }

    private boolean isSignaturePresent() {
        return Utility.Storage.hasContractorSignature();
    }

    private void showLoginActivity() {
        startActivityForResult(new Intent(
                getApplicationContext(), AuthenticatorActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), Constants.RequestCode.LOGIN_ACTIVITY_COMPLETE
        );
    }

    private void showSplashActivity() {
        startActivityForResult(new Intent(
                getApplicationContext(), SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), Constants.RequestCode.SPLASH_ACTIVITY_COMPLETE
        );
    }

    private void showSignatureActivity() {
        // Request code SIGNATURE_ACTIVITY_COMPLETE marks the signature screen;
        // SPLASH_ACTIVITY_COMPLETE is splash and LOGIN_ACTIVITY_COMPLETE is login.
        startActivityForResult(new Intent(getBaseContext(), ContractorSignatureActivity.class), Constants.RequestCode.SIGNATURE_ACTIVITY_COMPLETE);
    }

    private void showRoutesActivity() {
        startActivity(new Intent(getBaseContext(), RoutesActivity.class));
        // Only this path finishes the startup screen; the other paths keep it waiting for a
        // result.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled result is only logged, and the flow still continues below.
        if (resultCode == RESULT_CANCELED)
            Utility.logError("StartupActivity", "onActivityResult with resultCode = RESULT_CANCELED");

        // Every request code and result leads to showNextActivity. A user who leaves login while
        // still logged out is therefore sent back to login.
        if (requestCode == Constants.RequestCode.SPLASH_ACTIVITY_COMPLETE) {
            showNextActivity();
        } else if (requestCode == Constants.RequestCode.SIGNATURE_ACTIVITY_COMPLETE) {
            showNextActivity();
        } else {
            showNextActivity();
        }
    }

    @Override
    public boolean canShowAppUpdateAlert() {
        return false;
    }
}
