/*
 * Reports MediaPlayer-based playback to the inherited callback. The short timeout runs from
 * onSpeakBegin until done, error or stop. When it expires it stops the player given through
 * setPlayer.
 */
package com.lanvino.Utils.speech.listener;

import android.media.MediaPlayer;

import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.FloatingPlayer;
import com.lanvino.Utils.AudioMuteManager;
import com.lanvino.Utils.speech.engine.base.ShortTimeoutSpeechBase;

/**
 * @desc MediaPlayer 实现的音频播放监听器
 */
public class MediaPlayerSpeaker extends ShortTimeoutSpeechBase {
    private MediaPlayer player;

    public void setPlayer(MediaPlayer player) {
        this.player = player;
    }

    public void onSpeakBegin() {
        startTimeout();
    }

    /**
     * onEnd is reported before the timer stops. Unlike error and stop, this path does not resume
     * the floating player or restore music.
     */
    public void onSpeakDone() {
        if (callback != null) {
            callback.onEnd();
        }
        stopTimeout();
    }

    public void onSpeakError() {
        stopTimeout();
        FloatingPlayer.resumePlayer();
        AudioMuteManager.getInstance().restoreMusic();
        if (callback != null) {
            callback.onError();
        }
    }

    /**
     * Stop and error do the same cleanup, and both report onError.
     */
    public void onSpeakStop() {
        stopTimeout();
        FloatingPlayer.resumePlayer();
        AudioMuteManager.getInstance().restoreMusic();
        if (callback != null) {
            callback.onError();
        }
    }

    @Override
    protected void onTimeout() {
        // With no player set, a timeout does nothing. Exceptions from stop are ignored, and the
        // callback is not told here.
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ignored) {

            }
        }
    }
}
