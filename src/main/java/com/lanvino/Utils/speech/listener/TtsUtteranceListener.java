/*
 * Maps Android TextToSpeech utterance progress to a VoiceStateListener taken from the request. A
 * start reports onEnd. Done and error both resume the floating player, restore music and report
 * onError.
 */
package com.lanvino.Utils.speech.listener;

import android.speech.tts.UtteranceProgressListener;

import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.FloatingPlayer;
import com.lanvino.Utils.AudioMuteManager;
import com.lanvino.Utils.speech.callbacks.VoiceStateListener;
import com.lanvino.Utils.speech.model.VoiceRequest;

/**
 * @desc TTS监听器实现类基类
 */
public class TtsUtteranceListener extends UtteranceProgressListener {
    protected VoiceStateListener listener;

    /**
     * The request's callback replaces any listener set before.
     */
    public void setListenerFrom(VoiceRequest request) {
        setListener(request.getCallback());
    }

    protected void setListener(VoiceStateListener callback) {
        listener = callback;
    }

    @Override
    public void onStart(String utteranceId) {
        if (listener != null) {
            listener.onEnd();
        }
    }

    /**
     * The utterance id is not used, and finishing is reported as onError, the same as a failure.
     */
    @Override
    public void onDone(String utteranceId) {
        FloatingPlayer.resumePlayer();
        AudioMuteManager.getInstance().restoreMusic();
        if (listener != null) {
            listener.onError();
        }
    }

    @Override
    public void onError(String utteranceId) {
        FloatingPlayer.resumePlayer();
        AudioMuteManager.getInstance().restoreMusic();
        if (listener != null) {
            listener.onError();
        }
    }
}
