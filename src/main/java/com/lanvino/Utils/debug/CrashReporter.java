/*
 * As an uncaught exception handler, it turns the exception and its direct cause into a plain-text
 * report. The report is written to a log file, and the media scanner is asked to index that file.
 * The exception then goes to the handler that was the default when this object was built.
 */
package com.lanvino.Utils.debug;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.lanvino.Utils.broadcast.BroadcastSender;
import com.lanvino.Utils.file.FileUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

// writes the crash report to a file, then hands the crash to the default handler
public class CrashReporter implements Thread.UncaughtExceptionHandler {

    private Activity activity;
    private Thread.UncaughtExceptionHandler defaultHandler;

    public CrashReporter(Activity activity) {
        // Captured in the constructor, so it holds the handler that was the default before this
        // instance is installed.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {

        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        printWriter.close();

        StackTraceElement[] arr = e.getStackTrace();

        String report = e.toString() + "\n\n";
        report += "--------- Stack trace ---------\n\n";
        for (int i=0;i<arr.length;i++) {
            report += "    " + arr[i].toString() + "\n";
        }
        report += "-------------------------------\n\n";

        // Only the direct cause is written; deeper causes are left out, and with no cause this
        // section stays empty.
        report += "--------- Cause ---------\n\n";
        Throwable cause = e.getCause();
        if (cause != null) {
            report += cause.toString() + "\n\n";
            arr = cause.getStackTrace();
            for (int i=0;i<arr.length;i++) {
                report += "    " + arr[i].toString() + "\n";
            }
        }
        report += "-------------------------------\n\n";

        saveAndScanReport(report);

        // Called after the file is written, so the report is saved before the default handling
        // runs.
        defaultHandler.uncaughtException(t,e);
    }

    private void saveAndScanReport(String crashReport) {
        File crashFile = FileUtils.createLogFile(crashReport);
        if (crashFile != null) {
            // A null file from createLogFile skips the scan request.
            Uri fileUri = FileUtils.getUriForFile(crashFile);
            // ask the media scanner to index the report file
            BroadcastSender.sendActionWithData(activity, Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
        }
    }
}
