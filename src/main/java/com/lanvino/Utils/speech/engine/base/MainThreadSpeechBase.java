/*
 * Moves work onto the main thread through one Handler bound to the main looper, so subclasses can
 * reach listener and view code from other threads. Every post and every removal swallows its
 * exceptions.
 */
package com.lanvino.Utils.speech.engine.base;

import android.os.Handler;
import android.os.Looper;

public abstract class MainThreadSpeechBase extends SpeechSessionBase {
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    protected void runIfListenerSet(Runnable run) {
        // Checked when posting, not when the runnable runs, so a listener cleared in between does
        // not stop it.
        if (listener != null) {
            post(run);
        }
    }

    protected void post(Runnable run) {
        try {
            mainHandler.post(run);
        } catch (Exception ignore) {
        }
    }

    protected void postDelayed2(Runnable run, long delay) {
        try {
            mainHandler.postDelayed(run, delay);
        } catch (Exception ignore) {
        }
    }

    protected void cancelCallbacks(Runnable... runnables) {
        try {
            for (Runnable runnable : runnables) {
                // If one removal throws, the remaining runnables are not removed.
                mainHandler.removeCallbacks(runnable);
            }
        } catch (Exception ignore) {

        }
    }

    protected void hideEmotionsAsync() {
        if (emotionsView != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because emotionsView may be cleared between posting and
                    // running.
                    if (emotionsView != null) {
                        emotionsView.animateMenu(false);
                    }
                }
            });
        }
    }
}
