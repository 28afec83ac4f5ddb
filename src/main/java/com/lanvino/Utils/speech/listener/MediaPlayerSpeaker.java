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

    /**
     * The player may be null; onTimeout then does nothing.
     */
    public void setPlayer(MediaPlayer player) {
        this.player = player;
    }

    public void onSpeakBegin() {
        enable();
    }

    public void onSpeakDone() {
        if (listener != null) {
            listener.onSpeakStart();
        }
        disable();
    }

    public void onSpeakError() {
        disable();
        FloatingPlayer.resumePlayer();
        AudioMuteManager.getInstance().restoreMusic();
        if (listener != null) {
            listener.onSpeakComplete();
        }
    }

    /**
     * Stop and error do the same cleanup, and both report onSpeakComplete.
     */
    public void onSpeakStop() {
        disable();
        FloatingPlayer.resumePlayer();
        AudioMuteManager.getInstance().restoreMusic();
        if (listener != null) {
            listener.onSpeakComplete();
        }
    }

    /**
     * On timeout the player is only stopped. MediaPlayer.stop() throws IllegalStateException in
     * some states, so any exception is swallowed and the timeout cannot crash.
     */
    @Override
    protected void onTimeout() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ignored) {

            }
        }
    }
}
