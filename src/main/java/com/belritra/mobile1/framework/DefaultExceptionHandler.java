package com.belritra.mobile1.framework;

import android.text.TextUtils;

/**
 * Only logs the message and stack trace. It does not pass the error on to any earlier handler.
 */
public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler{

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        String message = e.getMessage();
        // The message is logged only when present; the stack trace is always logged.
        if (Utility.isNullOrEmpty(message) == false) {
            Utility.logError("ETrack_UnhandledException", message);
        }
        Utility.logError("ETrack_UnhandledException", TextUtils.join("\n", e.getStackTrace()));
    }

}
