/*
 * Bridges Android SpeechRecognizer callbacks to the session listener inherited from
 * TimeoutSpeechBase, passing most events through runIfListenerSet. A session opens in
 * onReadyForSpeech, which starts both timers and marks listening. onBeginningOfSpeech stops the
 * second timer once speech is heard. The session closes through results, an error or a timeout,
 * and each of these stops the timeout, clears listening, calls disable, resumes the floating
 * player, restores the ring and hides the emotions view before it reports anything. The running
 * flag picks startRecognitionWithGender or startRecognition for final text, and isSuppressed turns
 * delivery into cancelFor.
 */
package com.lanvino.Utils.speech.listener;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;

import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.FloatingPlayer;
import com.lanvino.Utils.AudioMuteManager;
import com.lanvino.Utils.guard.SpeechManager;
import com.lanvino.Utils.speech.engine.base.TimeoutSpeechBase;

import java.util.ArrayList;

/**
 * @desc 安卓自带语音识别监听器实现类
 */
public class AndroidRecognitionListener extends TimeoutSpeechBase implements RecognitionListener {
    /**
     * 监听状态标识
     */
    private boolean listening;

    /**
     * True from onReadyForSpeech or onBeginningOfSpeech until onResults, onError or onTimeout
     * clears it.
     */
    public boolean isListening() {
        return listening;
    }

    /**
     * A timeout ends the session. It stops the timer, clears listening, hands audio back to the
     * floating player and the ring, and hides the emotions view. Only then is onSessionEnded
     * reported with the trigger that started the session.
     */
    @Override
    protected void onTimeout() {
        stopTimeout();
        listening = false;
        disable();
        FloatingPlayer.resumePlayer();
        AudioMuteManager.getInstance().restoreRingAfterDelay();
        hideEmotionsAsync();
        // The listener is checked again inside the runnable, so it is never called if it has
        // become null by the time the runnable runs.
        if (listener != null) {
            runIfListenerSet(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onSessionEnded(trigger);
                    }
                }
            });
        }
    }

    /**
     * Base start hook, passed on to the listener as stop().
     */
    @Override
    protected void onStart() {
        runIfListenerSet(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.stop();
                }
            }
        });
    }

    /**
     * Passes the remaining countdown in milliseconds to the listener's setTimeout.
     */
    @Override
    protected void onTick(final long millisUntilFinished) {
        runIfListenerSet(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.setTimeout(millisUntilFinished);
                }
            }
        });
    }

    /**
     * When the base countdown finishes, the emotions view is hidden and the listener is paused.
     */
    @Override
    protected void onFinish() {
        hideEmotionsAsync();
        runIfListenerSet(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.pause();
                }
            }
        });
    }

    /**
     * Passes the remaining milliseconds to setDelay after hiding the emotions view.
     */
    @Override
    protected void onPrompt(final long millisUntilFinished) {
        hideEmotionsAsync();
        runIfListenerSet(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.setDelay(millisUntilFinished);
                }
            }
        });
    }

    /**
     * The second timer starts here and is stopped in onBeginningOfSpeech, so it only covers the
     * wait before speech is heard. The main timeout starts last, after listening is set.
     */
    @Override
    public void onReadyForSpeech(Bundle params) {
        startTimeout2();
        runIfListenerSet(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.start(trigger);
                }
            }
        });
        setRunning(false);
        disable();
        listening = true;
        startTimeout();
    }

    @Override
    public void onBeginningOfSpeech() {
        // Only the second timer stops here. The main timeout started in onReadyForSpeech keeps
        // running until a result, an error or its own expiry.
        stopTimeout2();
        setRunning(false);
        disable();
        listening = true;
    }

    @Override
    public void onRmsChanged(final float rmsdB) {
        runIfListenerSet(new Runnable() {
            @Override
            public void run() {
                // Negative and zero readings map to level 0. Otherwise the level is (rmsdB + 5) *
                // 0.9, truncated. For example 10 dB gives 15 * 0.9 = 13.5, so level 13, and 0.5 dB
                // gives 4.95, so level 4.
                int level = rmsdB > 0 ? (int) ((rmsdB + 5) * 0.9) : 0;
                // While suppressed, no level is pushed to the listener.
                if (listener != null && !isSuppressed()) {
                    listener.setMode(level);
                }
            }
        });
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    /**
     * Nothing happens here. The session ends only through onResults, onError or onTimeout.
     */
    @Override
    public void onEndOfSpeech() {
    }

    /**
     * Both timers stop on an error, which the timeout path does not do.
     */
    @Override
    public void onError(int errorCode) {
        stopTimeout();
        stopTimeout2();
        listening = false;
        disable();
        FloatingPlayer.resumePlayer();
        AudioMuteManager.getInstance().restoreRingAfterDelay();
        hideEmotionsAsync();
        if (listener != null) {
            String msg = null;

            // Only these codes become startWithText. Any other code gets no message and drops
            // to the branch below.
            switch (errorCode) {
                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                    msg = "ERROR_INSUFFICIENT_PERMISSIONS";
                    break;
                case SpeechRecognizer.ERROR_AUDIO:
                    msg = "ERROR_AUDIO";
                    break;
                case SpeechRecognizer.ERROR_CLIENT:
                    msg = "ERROR_CLIENT";
                    break;
                case SpeechRecognizer.ERROR_NETWORK:
                    msg = "ERROR_NETWORK";
                    break;
                case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                    msg = "ERROR_NETWORK_TIMEOUT";
                    break;
                case SpeechRecognizer.ERROR_SERVER:
                    msg = "ERROR_SERVER";
                    break;
                case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                    msg = "ERROR_RECOGNIZER_BUSY";
                    break;
                default:
                    break;
            }

            if (!TextUtils.isEmpty(msg)) {
                final String message = msg;
                runIfListenerSet(new Runnable() {
                    @Override
                    public void run() {
                        listener.startWithText(trigger, message);
                    }
                });
            } else {
                // With no message, the session ends like a result with empty text and a null
                // locale. When suppressed, it is cancelled for the trigger instead.
                if (!isSuppressed()) {
                    if (running) {
                        runIfListenerSet(new Runnable() {
                            @Override
                            public void run() {
                                listener.startRecognitionWithGender(true, trigger, "", null, emotionsView.getSelectedEmotion());
                            }
                        });
                    } else {
                        runIfListenerSet(new Runnable() {
                            @Override
                            public void run() {
                                listener.startRecognition(trigger, "", null, emotionsView.getSelectedEmotion());
                            }
                        });
                    }
                } else {
                    runIfListenerSet(new Runnable() {
                        @Override
                        public void run() {
                            listener.cancelFor(trigger);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onResults(final Bundle results) {
        // extractBestResult may return null, and that null is passed on to sendFinalResult.
        String text = extractBestResult(results);
        sendFinalResult(text);
    }

    @Override
    public void onPartialResults(final Bundle partialResults) {
        // Partial text is shown only while running is set.
        if (!running) {
            return;
        }
        String text = extractBestResult(partialResults);
        // Empty or null partial text is dropped before it reaches recognizeText.
        if (!TextUtils.isEmpty(text)) {
            setLocale(text);
        }
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }

    /**
     * Sends a partial result. The first argument to startRecognitionWithGender is false here,
     * while final results pass true.
     */
    private void setLocale(final String text) {
        if (listener == null || isSuppressed()) {
            return;
        }
        // recognizeText runs on the calling thread, before the runnable is handed to
        // runIfListenerSet.
        final String original = SpeechManager.getInstance().recognizeText(text);
        runIfListenerSet(new Runnable() {
            @Override
            public void run() {
                listener.startRecognitionWithGender(false, trigger, original, locale, emotionsView.getSelectedEmotion());
            }
        });
    }

    /**
     * 处理结果
     */
    private void sendFinalResult(final String text) {
        // Same teardown as the error path, plus stopping the second timer and calling
        // SpeechManager.cancelMicrosoft.
        stopTimeout();
        stopTimeout2();
        listening = false;
        disable();
        FloatingPlayer.resumePlayer();
        AudioMuteManager.getInstance().restoreRingAfterDelay();
        hideEmotionsAsync();
        SpeechManager.getInstance().cancelMicrosoft();
        if (listener != null) {
            if (!isSuppressed()) {
                // The raw text goes through recognizeText first, and both branches below deliver
                // that output.
                final String original = SpeechManager.getInstance().recognizeText(text);
                if (running) {
                    runIfListenerSet(new Runnable() {
                        @Override
                        public void run() {
                            listener.startRecognitionWithGender(true, trigger, original, locale, emotionsView.getSelectedEmotion());
                            // releaseAudio is called inside the runnable, so it runs only after
                            // the listener has received the final text.
                            releaseAudio();
                        }
                    });
                } else {
                    runIfListenerSet(new Runnable() {
                        @Override
                        public void run() {
                            listener.startRecognition(trigger, original, locale, emotionsView.getSelectedEmotion());
                            releaseAudio();
                        }
                    });
                }
            } else {
                runIfListenerSet(new Runnable() {
                    @Override
                    public void run() {
                        listener.cancelFor(trigger);
                    }
                });
            }
        }
    }

    /**
     * Returns the first non-empty entry of RESULTS_RECOGNITION. It returns null when the list is
     * missing or empty, when every entry is empty, or when anything throws, which covers a null
     * bundle. For example ["", "hello", "help"] gives "hello".
     */
    private String extractBestResult(Bundle results) {
        try {
            ArrayList<String> text = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (text == null || text.isEmpty()) {
                return null;
            }
            String best = null;
            for (String t : text) {
                if (!TextUtils.isEmpty(t)) {
                    best = t;
                    break;
                }
            }
            return best;
        } catch (Exception e) {
            return null;
        }
    }
}
