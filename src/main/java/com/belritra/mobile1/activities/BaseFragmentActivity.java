/*
 * Gives fragment-based screens the same start-up as BaseActivity: registering as ETrackApp's
 * current activity, setting the status bar colour, passing titles through Utility.updateTitle and
 * reporting resume and pause to the app's lifecycle tracker. Permission results are forwarded to
 * PermissionChecker, which calls back through the handler methods, all empty here for subclasses
 * to override. Unlike BaseActivity, it has no menu badges, broadcast receiver or upgrade prompt.
 */
package com.belritra.mobile1.activities;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.belritra.mobile1.framework.Permission;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.handlers.PermissionChecker;

public abstract class BaseFragmentActivity extends FragmentActivity implements PermissionChecker.IPermissionEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ETrackApp.setCurrentActivity(this);
        Utility.setStatusBarDefaultColor(this.getWindow(), this);
        // Sends the manifest title through the overridden setTitle so it is formatted by
        // Utility.updateTitle.
        setTitle(getTitle());
    }

    @Override
    protected void onResume() {
        super.onResume();
        ETrackApp.getActivityLifeCycle().onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ETrackApp.getActivityLifeCycle().onActivityPaused(this);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(Utility.updateTitle(title));
    }

    @Override
    public void onPermissionGranted(Permission permission) {

    }

    @Override
    public void onPermissionDenied(Permission permission) {

    }

    @Override
    public void onPermissionPending(Permission permission) {

    }

    @Override
    public void onStartingAppDetailActivity() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        PermissionChecker.getInstance().onRequestPermissionHandler(this, requestCode, permissions, grantResults);
    }
}
