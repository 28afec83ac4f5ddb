/*
 * Collects RecognitionRequest fields through chained setters, each of which returns the builder,
 * then passes them to the package-private constructor. Fields that are never set keep Java
 * defaults: null references and male false.
 */
package com.lanvino.Utils.speech.model;

import com.lanvino.Utils.speech.callbacks.SpeechCallback;
import com.lanvino.Utils.guard.Triggers.Trigger;
import com.lanvino.Views.EmotionsView.EmotionsView;

public class RecognitionRequestBuilder {

    private Trigger session;
    private EmotionsView view;
    private String text;
    private boolean male;
    private SpeechCallback callback;

    public RecognitionRequestBuilder setSession(Trigger session) {
        this.session = session;
        return this;
    }

    public RecognitionRequestBuilder setView(EmotionsView view) {
        this.view = view;
        return this;
    }

    public RecognitionRequestBuilder setText(String text) {
        this.text = text;
        return this;
    }

    public RecognitionRequestBuilder setMale(boolean male) {
        this.male = male;
        return this;
    }

    public RecognitionRequestBuilder setCallback(SpeechCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Each call makes a new request from the current values, so one builder can produce several
     * requests, and later setter calls do not affect requests already built.
     */
    public RecognitionRequest build() {
        return new RecognitionRequest(session, view, text, male, callback);
    }
}
