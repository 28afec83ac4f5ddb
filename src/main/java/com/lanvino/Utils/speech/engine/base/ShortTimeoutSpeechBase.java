/*
 * Gives voice sources a CountdownTimer of 5000 that calls onTimeout() when it runs out; its other
 * callbacks do nothing. startTimeout() and stopTimeout() start and cancel it, and resetTimeout()
 * passes a new duration to setDuration.
 */
package com.lanvino.Utils.speech.engine.base;

import com.lanvino.Utils.CountdownTimer;

public abstract class ShortTimeoutSpeechBase extends SpeechSourceBase {
    private CountdownTimer timeout = new CountdownTimer(5000, new CountdownTimer.TimerCallback() {
        @Override
        public void reset() {

        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void tick() {
            onTimeout();
        }

        @Override
        public void onCancel(long millisUntilFinished) {

        }
    });

    protected abstract void onTimeout();

    protected void startTimeout() {
        timeout.start();
    }

    protected void stopTimeout() {
        timeout.cancel();
    }

    public void resetTimeout(long time) {
        timeout.setDuration(time);
    }
}
