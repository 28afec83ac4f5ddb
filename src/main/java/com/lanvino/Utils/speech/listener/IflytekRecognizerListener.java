/*
 * Adapts iFlytek RecognizerListener callbacks to the inherited session listener and calls the
 * listener directly, not through a runnable. onBeginOfSpeech resets the result buffer, starts the
 * session and starts the timeout. onResult appends each parsed chunk. On the chunk flagged as the
 * last, it sends the whole buffer as the final result, and earlier chunks go out as partials while
 * running is set. Errors either end the session with empty text, for two specific codes, or are
 * reported as text.
 */
package com.lanvino.Utils.speech.listener;

import android.os.Bundle;
import android.widget.Toast;

import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.FloatingPlayer;
import com.lanvino.R;
import com.lanvino.Utils.AudioMuteManager;
import com.lanvino.Utils.SoundPlayer;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.Utils.guard.SpeechManager;
import com.lanvino.Utils.speech.engine.base.ListeningStateBase;
import com.lanvino.Utils.speech.model.RecognitionRequest;
import com.lanvino.Utils.speech.model.ResultParser;

/**
 * @desc 科大讯飞语音转文字监听器实现
 */
public class IflytekRecognizerListener extends ListeningStateBase implements RecognizerListener {
    /**
     * 结果缓存
     */
    private String resultBuffer;

    /**
     * Only delegates to the base class.
     */
    @Override
    public void applyRequest(final RecognitionRequest request) {
        super.applyRequest(request);
    }

    /**
     * Base start hook, passed on to the listener as stop().
     */
    @Override
    protected void onStart() {
        if (listener != null) {
            listener.stop();
        }
    }

    @Override
    protected void onTick(final long millisUntilFinished) {
        if (listener != null) {
            listener.setTimeout(millisUntilFinished);
        }
    }

    /**
     * Closes the emotions menu and pauses the listener when the base countdown finishes.
     */
    @Override
    protected void onFinish() {
        emotionsView.animateMenu(false);
        if (listener != null) {
            listener.pause();
        }
    }

    /**
     * Closes the emotions menu and forwards the remaining milliseconds as setDelay.
     */
    @Override
    protected void onPrompt(final long millisUntilFinished) {
        emotionsView.animateMenu(false);
        if (listener != null) {
            listener.setDelay(millisUntilFinished);
        }
    }

    @Override
    public void onVolumeChanged(final int volume, byte[] bytes) {
        // Volumes of 3 or less show as 0, and higher ones are shifted down by 3. For example 10
        // shows as 7. The * 1.0 does not change the value.
        int newVolume = 0;
        if (volume > 3) {
            newVolume = (int) ((volume - 3) * 1.0);
        }
        if (listener != null) {
            listener.setMode(newVolume);
        }
    }

    @Override
    public void onBeginOfSpeech() {
        setRunning(false);
        disable();
        // The buffer is reset here so each session's text starts empty before onResult appends to
        // it.
        resultBuffer = "";
        if (listener != null) {
            listener.start(trigger);
        }
        startTimeout();
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onResult(RecognizerResult result, boolean resultBelongToUtterance) {
        // Each chunk is parsed and appended, so the buffer always holds the whole utterance so
        // far.
        String results = ResultParser.parseResultText(result.getResultString());
        resultBuffer += results;
        // Without running, chunks are only collected. The final chunk sends the full buffer
        // through startRecognition. For example the chunks "hel" and then "lo" with the last flag
        // set send "hello".
        if (!running) {
            if (resultBelongToUtterance) {
                sendResult(resultBuffer, false);
            }
            return;
        }
        if (resultBelongToUtterance) {
            sendResult(resultBuffer, true);
        } else {
            setLocale(resultBuffer);
        }
    }

    /**
     * sendBroadcast picks startRecognitionWithGender(true, …) or startRecognition. Both then call
     * releaseAudio.
     */
    private void sendResult(final String text, final boolean sendBroadcast) {
        stopTimeout();
        disable();
        FloatingPlayer.resumePlayer();
        AudioMuteManager.getInstance().restoreRingAfterDelay();
        emotionsView.animateMenu(false);
        if (listener != null) {
            if (!isSuppressed()) {
                // The stop sound plays only for a delivered result when the preference is on.
                if (AppPreferences.getInstance().isSpeakSoundEffect()) {
                    SoundPlayer.playRawResource(R.raw.stop_record_sound, null);
                }
                final String original = SpeechManager.getInstance().recognizeText(text);
                if (sendBroadcast) {
                    listener.startRecognitionWithGender(true, trigger, original, locale, emotionsView.getSelectedEmotion());
                    releaseAudio();
                } else {
                    listener.startRecognition(trigger, original, locale, emotionsView.getSelectedEmotion());
                    releaseAudio();
                }
            } else {
                listener.cancelFor(trigger);
            }
        }
    }

    /**
     * Sends the buffered text so far as a partial result, with false as the first argument.
     */
    private void setLocale(final String text) {
        if (listener == null || isSuppressed()) {
            return;
        }
        final String original = SpeechManager.getInstance().recognizeText(text);
        listener.startRecognitionWithGender(false, trigger, original, locale, emotionsView.getSelectedEmotion());
    }

    @Override
    public void onError(SpeechError error) {
        stopTimeout();
        disable();
        FloatingPlayer.resumePlayer();
        AudioMuteManager.getInstance().restoreRingAfterDelay();
        emotionsView.animateMenu(false);
        if (listener != null) {
            switch (error.getErrorCode()) {
                // These two codes end the session like a result with empty text. They play the
                // stop sound when enabled, or cancel for the trigger when suppressed.
                case 10118:
                case 20002:
                    if (!isSuppressed()) {
                        if (AppPreferences.getInstance().isSpeakSoundEffect()) {
                            SoundPlayer.playRawResource(R.raw.stop_record_sound, null);
                        }
                        if (running) {
                            listener.startRecognitionWithGender(true, trigger, "", locale, emotionsView.getSelectedEmotion());
                        } else {
                            listener.startRecognition(trigger, "", locale, emotionsView.getSelectedEmotion());
                        }
                    } else {
                        listener.cancelFor(trigger);
                    }
                    break;
                case 20006:
                    Toast.makeText(OneTalkApplication.getInstance(), OneTalkApplication.getInstance().getString(R.string.error_miclost_toast), Toast.LENGTH_LONG).show();
                    // falls through: the error is reported as well
                default:
                    // Reports the SDK's plain error description as text.
                    listener.startWithText(trigger, error.getPlainDescription(true));
            }
        }
    }

    @Override
    public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
    }
}
