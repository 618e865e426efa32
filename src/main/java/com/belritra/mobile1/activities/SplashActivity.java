/*
 * Start-up splash: shows the logo and app name for a moment, then finishes with RESULT_OK.
 * StartupActivity starts it for a result and decides the next screen from any result.
 */
package com.belritra.mobile1.activities;

import android.os.Bundle;
import android.os.Handler;

import com.belritra.mobile1.R;

public class SplashActivity extends BaseActivity {

    private static final int SPLASH_DURATION = 1500;

    private final Handler handler = new Handler();
    private final Runnable finishSplash = new Runnable() {
        @Override
        public void run() {
            setResult(RESULT_OK);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        handler.postDelayed(finishSplash, SPLASH_DURATION);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(finishSplash);
        super.onDestroy();
    }

    @Override
    public boolean canShowAppUpdateAlert() {
        return false;
    }
}
