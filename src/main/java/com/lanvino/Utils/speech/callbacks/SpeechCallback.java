/*
 * Declares what a speech controller offers callers: starting work for a Trigger session with or
 * without text, or for recognition with a language code, emotion and optional gender flag, plus
 * stop, pause, per-session cancel and delay, mode and timeout settings.
 */
package com.lanvino.Utils.speech.callbacks;

import com.lanvino.Utils.guard.Triggers.Trigger;
import com.lanvino.Views.EmotionsView.EmotionsView;

public interface SpeechCallback {

    void start(Trigger session);

    void startWithText(Trigger session, String text);

    void startRecognition(Trigger session, String languageCode, String text,
            EmotionsView.Emotion emotion);

    void startRecognitionWithGender(boolean male, Trigger session,
            String languageCode, String text,
            EmotionsView.Emotion emotion);

    void stop();

    void pause();

    void cancelFor(Trigger session);

    void setDelay(long delay);

    void onSessionEnded(Trigger session);

    void setMode(int mode);

    void setTimeout(long timeout);

}
