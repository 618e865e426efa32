package com.belritra.mobile1.handlers;

import android.app.Activity;

/**
 * Gives session handling access to its host activity and reports when the user backs out of
 * logging out.
 */
public interface ISessionHandler {
    Activity getActivity();

    /***
     * notify that the user cancelled the logout
     */
    void onLogoutCancel();
}
