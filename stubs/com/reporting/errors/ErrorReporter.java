/*
 * Stand-in for the error-reporting library behind com.reporting.errors.ErrorReporter (no public
 * artifact): logs each reported error and keeps the most recent ones in memory.
 */
package com.reporting.errors;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ErrorReporter {
    private static final int KEPT = 20;
    private static final LinkedList<Throwable> recent = new LinkedList<>();

    /**
     * Logs the error and keeps it; the oldest one is dropped beyond {@value #KEPT}.
     */
    public static synchronized void report(Throwable error) {
        Log.e("ErrorReporter", "reported error", error);
        recent.addLast(error);
        if (recent.size() > KEPT) {
            recent.removeFirst();
        }
    }

    /**
     * The errors kept, oldest first.
     */
    public static synchronized List<Throwable> recent() {
        return new ArrayList<>(recent);
    }
}
