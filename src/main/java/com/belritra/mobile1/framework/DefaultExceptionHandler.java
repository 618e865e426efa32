package com.belritra.mobile1.framework;

import android.text.TextUtils;

/**
 * Logs the message and stack trace, then passes the error on to the earlier default handler.
 */
public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler{

    private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        String message = e.getMessage();
        // The message is logged only when present; the stack trace is always logged.
        if (Utility.isNullOrEmpty(message) == false) {
            Utility.logError("ETrack_UnhandledException", message);
        }
        Utility.logError("ETrack_UnhandledException", TextUtils.join("\n", e.getStackTrace()));
        if (previousHandler != null) {
            previousHandler.uncaughtException(t, e);
        }
    }

}
