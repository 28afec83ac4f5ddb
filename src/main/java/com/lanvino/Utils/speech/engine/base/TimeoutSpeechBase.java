/*
 * Adds a second CountdownTimer of 15000 that only calls onTimeout() when it expires, separate from
 * the timer inherited from CallbackTimedSpeechBase.
 */
package com.lanvino.Utils.speech.engine.base;

import com.lanvino.Utils.CountdownTimer;

public abstract class TimeoutSpeechBase extends ListeningStateBase {
    private CountdownTimer timeout = new CountdownTimer(15000, new CountdownTimer.TimerCallback() {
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

    /**
     * Its name differs from the inherited startTimeout(), so this call starts only this timer and
     * the inherited timer keeps running on its own.
     */
    protected void startTimeout2() {
        timeout.start();
    }

    protected void stopTimeout2() {
        timeout.cancel();
    }
}
