/*
 * Holds the per-request state of a recognition session: callback, trigger, emotions view, locale
 * string and running flag. applyRequest() fills all five in one step. The class is package-private
 * and is used through its public subclasses.
 */
package com.lanvino.Utils.speech.engine.base;

import com.lanvino.Utils.speech.callbacks.SpeechCallback;
import com.lanvino.Utils.speech.model.RecognitionRequest;
import com.lanvino.Utils.guard.Triggers.Trigger;
import com.lanvino.Utils.billing.SubscriptionStore;
import com.lanvino.Views.EmotionsView.EmotionsView;

abstract class SpeechSessionBase {
    protected SpeechCallback listener;
    protected Trigger trigger;
    protected EmotionsView emotionsView;
    protected String locale;
    protected boolean running;

    /**
     * Overwrites all five fields from the request each time, so nothing from an earlier request
     * survives; a null request throws before any field changes.
     */
    public void applyRequest(RecognitionRequest request) {
        setListener(request.getCallback());
        setTrigger(request.getSession());
        setEmotionsView(request.getView());
        setLocale(request.getText());
        setRunning(request.isMale());
    }

    /**
     * Protected, unlike the trigger, view and locale setters, so subclasses can swap the callback
     * outside applyRequest().
     */
    protected void setListener(SpeechCallback listener) {
        this.listener = listener;
    }

    private void setTrigger(Trigger trigger) {
        this.trigger = trigger;
    }

    private void setEmotionsView(EmotionsView emotionsView) {
        this.emotionsView = emotionsView;
    }

    private void setLocale(String locale) {
        this.locale = locale;
    }

    protected void setRunning(boolean running) {
        this.running = running;
    }

    protected void releaseAudio() {
        SubscriptionStore.syncSubscription();
    }
}
