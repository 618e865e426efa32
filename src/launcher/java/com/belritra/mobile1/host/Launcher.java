package com.belritra.mobile1.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Starts the app on its host, Robolectric, and hands it a user's actions from standard input.
 * Argument (or -Dbackend.url): the backend's URL, default http://127.0.0.1:8080/.
 */
public class Launcher {

    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("backend.url", args[0]);
        }
        Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // Robolectric leaves non-daemon threads behind.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
