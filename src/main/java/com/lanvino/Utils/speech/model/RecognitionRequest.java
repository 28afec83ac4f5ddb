/*
 * Holds one recognition job: the Trigger session, the EmotionsView, the text, a male flag and the
 * SpeechCallback to report to. It has no setters, and its constructor is package-private, so code
 * outside this package creates it through RecognitionRequestBuilder.
 */
package com.lanvino.Utils.speech.model;

import com.lanvino.Utils.speech.callbacks.SpeechCallback;
import com.lanvino.Utils.guard.Triggers.Trigger;
import com.lanvino.Views.EmotionsView.EmotionsView;

public class RecognitionRequest {

    private Trigger session;
    private EmotionsView view;
    private String text;
    private boolean male;
    private SpeechCallback callback;

    /**
     * Stores the given references as they are; null values are accepted.
     */
    RecognitionRequest(Trigger session, EmotionsView view, String text, boolean male, SpeechCallback callback) {
        this.session = session;
        this.view = view;
        this.text = text;
        this.male = male;
        this.callback = callback;
    }

    public Trigger getSession() {
        return session;
    }

    public EmotionsView getView() {
        return view;
    }

    public String getText() {
        return text;
    }

    public boolean isMale() {
        return male;
    }

    public SpeechCallback getCallback() {
        return callback;
    }
}
