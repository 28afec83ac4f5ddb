/*
 * Bridges recognition events from the Microsoft Cognitive Services client to the inherited session
 * listener. A session starts when onAudioEvent reports recording. That marks listening, starts the
 * main timeout, stops the second timer and begins a random level animation on the background
 * handler. A final response, an error or a timeout ends it. Each of these stops the timeout,
 * clears listening, resumes the floating player, restores the ring, cancels the animation and
 * hides the emotions view. Partial phrases reach the listener only while running is set.
 */
package com.lanvino.Utils.speech.listener;

import android.text.TextUtils;

import com.microsoft.cognitiveservices.speechrecognition.ISpeechRecognitionServerEvents;
import com.microsoft.cognitiveservices.speechrecognition.RecognitionResult;
import com.microsoft.cognitiveservices.speechrecognition.RecognizedPhrase;
import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.FloatingPlayer;
import com.lanvino.R;
import com.lanvino.Utils.AudioMuteManager;
import com.lanvino.Utils.BackgroundHandlerThread;
import com.lanvino.Utils.SoundPlayer;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.Utils.guard.SpeechManager;
import com.lanvino.Utils.speech.engine.base.TimeoutSpeechBase;

import java.util.Random;

/**
 * @desc 微软语音识别监听器实现类
 */
public class CognitiveServiceListener extends TimeoutSpeechBase implements ISpeechRecognitionServerEvents {
    /**
     * 监听状态标识
     */
    private boolean listening;

    /**
     * True between a recording audio event and the next final response, error or timeout.
     */
    public boolean isListening() {
        return listening;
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
     * Forwards the remaining milliseconds to setTimeout.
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
     * Hides the emotions view and pauses the listener when the base countdown finishes.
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
     * Hides the emotions view and forwards the remaining milliseconds as setDelay.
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
     * Intent payloads are ignored.
     */
    @Override
    public void onIntentReceived(String payload) {

    }

    /**
     * 音量模拟服务
     */
    private Random random;

    /**
     * Posted many times by startFakeVolume. Each run shows one random level and schedules a reset
     * to zero.
     */
    private Runnable volumeStartTask = new Runnable() {
        @Override
        public void run() {
            runVolumeStart();
        }
    };

    /**
     * Shows one random level on the listener.
     */
    private Runnable volumeUpdateTask = new Runnable() {
        @Override
        public void run() {
            runVolumeUpdate();
        }
    };

    /**
     * Drops the listener's level back to zero.
     */
    private Runnable volumeResetTask = new Runnable() {
        @Override
        public void run() {
            runVolumeReset();
        }
    };

    /**
     * Makes one blip: a level now and a reset 300 to 399 ms later, because nextInt(100) yields 0
     * to 99.
     */
    private void runVolumeStart() {
        if (listener != null) {
            // Uses the base post helpers, and cancelFakeVolume removes these two runnables through
            // cancelCallbacks.
            post(volumeUpdateTask);
            int interval = 300 + random.nextInt(100);
            postDelayed2(volumeResetTask, interval);
        }
    }

    private void runVolumeUpdate() {
        // nextInt(10) + 5 gives 5 to 14, and subtracting 3 gives levels 2 to 11. For example a
        // draw of 0 shows level 2.
        int volume = random.nextInt(10) + 5;
        volume -= 3;
        if (listener != null) {
            listener.setMode(volume);
        }
    }

    private void runVolumeReset() {
        if (listener != null) {
            listener.setMode(0);
        }
    }

    private void startFakeVolume() {
        // random is created here, and the volume runnables use it. They are reached only through
        // the posts made below, so this must run first.
        random = new Random();
        // 构建音量更新序列
        int count = 80 + random.nextInt(20);
        // Posts the same runnable 80 to 99 times, each at a random delay under 15000 ms, so the
        // blips scatter over the first 15 seconds.
        for (int i = 0; i < count; ++i) {
            int delay = random.nextInt(15000);
            BackgroundHandlerThread.getHandler().postDelayed(volumeStartTask, delay);
        }
    }

    private void cancelFakeVolume() {
        // Handler.removeCallbacks drops every pending post of this runnable at once, however many
        // were queued.
        BackgroundHandlerThread.getHandler().removeCallbacks(volumeStartTask);
        cancelCallbacks(new Runnable[]{volumeUpdateTask, volumeResetTask});
    }

    /**
     * 当音频流状态发生改变时触发
     *
     * @param recording 是否正在录音
     */
    @Override
    public void onAudioEvent(boolean recording) {
        // When recording is false, only the second timer starts.
        if (!recording) {
            startTimeout2();
        } else {
            setRunning(false);
            disable();
            // 音频流开始传输视为语音监听开始
            runIfListenerSet(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.start(trigger);
                    }
                }
            });
            // The main timeout starts and the second timer stops once audio flows.
            startTimeout();
            stopTimeout2();
            listening = true;
            // The fake volume starts only once audio flows. It is cancelled again on a final
            // response, an error or a timeout.
            startFakeVolume();
        }
    }

    /**
     * 当接收到部分识别响应时触发
     *
     * @param phrase 识别文本
     */
    @Override
    public void onPartialResponseReceived(String phrase) {
        // Partial phrases are ignored unless running is set.
        if (!running) {
            return;
        }
        setLocale(phrase);
    }

    /**
     * Sends a partial result with false as the first argument of startRecognitionWithGender.
     * Nothing is sent while suppressed or without a listener.
     */
    private void setLocale(final String text) {
        if (listener == null || isSuppressed()) {
            return;
        }
        final String original = SpeechManager.getInstance().recognizeText(text);
        runIfListenerSet(new Runnable() {
            @Override
            public void run() {
                listener.startRecognitionWithGender(false, trigger, original, locale, emotionsView.getSelectedEmotion());
            }
        });
    }

    /**
     * 当接收到最终数据时触发
     *
     * @param result 最终识别结果
     */
    @Override
    public void onFinalResponseReceived(RecognitionResult result) {
        // Walks the phrases in order and stops at the first whose recognizeText output is
        // non-blank after trim. If every phrase is blank, the last one's output is kept. With no
        // result or no phrases, null is passed on.
        RecognizedPhrase[] phrases = null;
        String original = null;
        if (result != null && result.Results != null && result.Results.length > 0) {
            phrases = result.Results;
            for (RecognizedPhrase p : phrases) {
                original = SpeechManager.getInstance().recognizeText(p.DisplayText);
                if (!TextUtils.isEmpty(original.trim())) {
                    break;
                }
            }
        }
        sendFinalResponse(original);
    }

    /**
     * Ends the session, cancels the level animation and calls cancelMicrosoft before delivering
     * the text.
     */
    private void sendFinalResponse(final String text) {
        stopTimeout();
        stopTimeout2();
        listening = false;
        disable();
        FloatingPlayer.resumePlayer();
        AudioMuteManager.getInstance().restoreRingAfterDelay();
        cancelFakeVolume();
        hideEmotionsAsync();
        SpeechManager.getInstance().cancelMicrosoft();
        if (listener != null) {
            if (!isSuppressed()) {
                // The stop sound plays only when delivery is not suppressed and the sound-effect
                // preference is on.
                if (AppPreferences.getInstance().isSpeakSoundEffect()) {
                    SoundPlayer.playRawResource(R.raw.stop_record_sound, null);
                }
                final String original = SpeechManager.getInstance().recognizeText(text);
                // With running set, the final text goes out through
                // startRecognitionWithGender(true, …). Otherwise it goes through startRecognition.
                // Both paths then call releaseAudio.
                if (running) {
                    runIfListenerSet(new Runnable() {
                        @Override
                        public void run() {
                            listener.startRecognitionWithGender(true, trigger, original, locale, emotionsView.getSelectedEmotion());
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

    @Override
    public void onError(int code, final String faultCode) {
        stopTimeout();
        listening = false;
        disable();
        FloatingPlayer.resumePlayer();
        AudioMuteManager.getInstance().restoreRingAfterDelay();
        cancelFakeVolume();
        hideEmotionsAsync();
        SpeechManager.getInstance().cancelMicrosoft();
        if (listener != null) {
            // Every error is reported as text through startWithText using the service's fault
            // string. The numeric code is not used.
            runIfListenerSet(new Runnable() {
                @Override
                public void run() {
                    listener.startWithText(trigger, faultCode);
                }
            });
        }
    }

    @Override
    protected void onTimeout() {
        // A timeout that fires when no session is listening does nothing, so a timer left after a
        // result or an error has no effect.
        if (!listening) {
            return;
        }
        stopTimeout();
        stopTimeout2();
        listening = false;
        disable();
        FloatingPlayer.resumePlayer();
        AudioMuteManager.getInstance().restoreRingAfterDelay();
        cancelFakeVolume();
        hideEmotionsAsync();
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
}
