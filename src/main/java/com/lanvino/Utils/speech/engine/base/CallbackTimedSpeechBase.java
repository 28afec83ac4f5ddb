/*
 * Gives subclasses a CountdownTimer of 15000 whose four callbacks go to abstract hooks: reset to
 * onStart, onTick to onTick, tick to onFinish and onCancel to onPrompt. startTimeout() starts the
 * timer and stopTimeout() cancels it.
 */
package com.lanvino.Utils.speech.engine.base;

import com.lanvino.Utils.CountdownTimer;

public abstract class CallbackTimedSpeechBase extends MainThreadSpeechBase {
    private CountdownTimer timeout = new CountdownTimer(15000, new CountdownTimer.TimerCallback() {

        @Override
        public void reset() {
            onStart();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Qualified with the outer class, because a bare onTick call here would resolve to
            // this callback method and call itself without end.
            CallbackTimedSpeechBase.this.onTick(millisUntilFinished);
        }

        @Override
        public void tick() {
            onFinish();
        }

        @Override
        public void onCancel(long millisUntilFinished) {
            onPrompt(millisUntilFinished);
        }

    });

    protected abstract void onTick(long l);

    protected abstract void onPrompt(long l);

    protected abstract void onStart();

    protected abstract void onFinish();

    protected void startTimeout() {
        timeout.start();
    }

    protected void stopTimeout() {
        timeout.cancel();
    }
}
