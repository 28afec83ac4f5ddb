/*
 * Provides one lazily started background looper thread and its Handler for posting work;
 * getHandler and post both create it on first use while holding the class lock.
 */
package com.lanvino.Utils;

import android.os.Handler;
import android.os.HandlerThread;

public class BackgroundHandlerThread extends HandlerThread {

    private static BackgroundHandlerThread instance;
    private static Handler handler;

    public BackgroundHandlerThread() {
        super("BackgroundThread", 0);
    }

    private static void startThreadIfNeeded() {
        if (instance == null) {
            instance = new BackgroundHandlerThread();
            instance.start();
            // getLooper waits until the new thread has prepared its looper, so the handler is
            // ready before the lock is released.
            handler = new Handler(instance.getLooper());
        }
    }

    public static Handler getHandler() {
        synchronized (BackgroundHandlerThread.class) {
            startThreadIfNeeded();
            return handler;
        }
    }

    public static void post(Runnable runnable) {
        synchronized (BackgroundHandlerThread.class) {
            startThreadIfNeeded();
            handler.post(runnable);
        }
    }

}
