/*
 * Stand-in for Google Play services' Task (com.google.android.gms.tasks.Task): an operation that
 * completes once, successfully or with an exception, and tells its listeners on the main thread.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private final List<OnCompleteListener<T>> listeners = new ArrayList<>();
    private boolean complete;
    private Exception exception;

    /**
     * Completes the task (exception null = success) and tells the listeners added so far.
     * Called by the stand-in that runs the operation.
     */
    public void complete(Exception exception) {
        List<OnCompleteListener<T>> waiting;
        synchronized (this) {
            this.exception = exception;
            complete = true;
            waiting = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (OnCompleteListener<T> listener : waiting) {
            post(listener);
        }
    }

    /**
     * The listener is called on the main thread once the task is complete (at once, posted, if it
     * already is).
     */
    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        synchronized (this) {
            if (!complete) {
                listeners.add(listener);
                return this;
            }
        }
        post(listener);
        return this;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    private void post(final OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
    }
}
