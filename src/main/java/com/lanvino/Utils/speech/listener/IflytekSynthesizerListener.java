/*
 * Maps iFlytek synthesizer events to the inherited callback. A short timeout runs only while
 * playback is paused. Speaking starts with callback.onEnd. Completion, with or without an error,
 * stops the timer, resumes the floating player, restores music and then reports callback.onError.
 */
package com.lanvino.Utils.speech.listener;

import android.os.Bundle;

import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SynthesizerListener;
import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.FloatingPlayer;
import com.lanvino.Utils.AudioMuteManager;
import com.lanvino.Utils.speech.engine.base.ShortTimeoutSpeechBase;

/**
 * @desc 科大讯飞文字转语音监听器实现类
 */
public class IflytekSynthesizerListener extends ShortTimeoutSpeechBase implements SynthesizerListener {
    /**
     * A timeout restores the floating player and music and reports onReady. onError
     * is not sent on this path.
     */
    @Override
    protected void onTimeout() {
        FloatingPlayer.resumePlayer();
        AudioMuteManager.getInstance().restoreMusic();
        if (callback != null) {
            callback.onReady();
        }
    }

    /**
     * The start of speech is reported as onEnd.
     */
    @Override
    public void onSpeakBegin() {
        if (callback != null) {
            callback.onEnd();
        }
    }

    @Override
    public void onBufferProgress(int percent, int beginPos, int endPos, String info) {

    }

    /**
     * Pause starts the timeout and resume stops it. onCompleted also stops it.
     */
    @Override
    public void onSpeakPaused() {
        startTimeout();
    }

    @Override
    public void onSpeakResumed() {
        stopTimeout();
    }

    @Override
    public void onSpeakProgress(int percent, int beginPos, int endPos) {

    }

    /**
     * The error argument is not examined, so normal completion and failure both report onError.
     */
    @Override
    public void onCompleted(SpeechError error) {
        stopTimeout();
        FloatingPlayer.resumePlayer();
        AudioMuteManager.getInstance().restoreMusic();
        if (callback != null) {
            callback.onError();
        }
    }

    @Override
    public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

    }
}
