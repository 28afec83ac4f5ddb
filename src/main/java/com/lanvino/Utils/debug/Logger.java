/*
 * Static logging helpers that forward exceptions to ErrorReporter and build page-tagged message
 * text.
 */
package com.lanvino.Utils.debug;

import android.os.Process;
import android.text.TextUtils;

import com.reporting.errors.ErrorReporter;

public class Logger {

    private static int processId = Process.myPid();

    public static void logInfo(String pageName, String log){
    }

    public static void logDebug(String pageName, String log){
    }

    public static void logWarning(String pageName, String log){
    }

    public static void logError(String pageName, String log, Throwable throwable){
    }

    /**
     * Any exception thrown by ErrorReporter.report is swallowed, so this call never throws to the
     * caller.
     */
    public static void logException(Exception e){
        try{
            ErrorReporter.report(e);
        }catch (Exception ex){
        }
    }

    /**
     * A null or empty log gives just the prefix; e.g. ("Home", null) yields "Home: ".
     */
    public static String formatMessage(String pageName, String log) {
        return pageName + ": " + (TextUtils.isEmpty(log) ? "" :log);
    }
}
