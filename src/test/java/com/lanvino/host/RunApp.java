package com.lanvino.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app under Robolectric outside of the test suite (see {@link AppHost}).
 * Robolectric can only set up its sandbox through a JUnit runner, so this main class hands
 * AppHost to JUnitCore; AppHost is not matched by surefire's test patterns.
 */
public final class RunApp {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.aClass(AppHost.class));
        for (Failure f : result.getFailures()) {
            System.err.println("run failed: " + f.getMessage());
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
