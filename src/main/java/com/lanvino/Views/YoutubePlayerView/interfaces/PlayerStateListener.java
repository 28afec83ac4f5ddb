package com.lanvino.Views.YoutubePlayerView.interfaces;

/**
 * Playback states a video view reports to its controls.
 */
public interface PlayerStateListener {

    /**
     * The video is prepared and can play.
     */
    void onPrepared();

    /**
     * Playback waits for data (also while the video is being prepared).
     */
    void onBufferStart();

    /**
     * Enough data has arrived; playback goes on.
     */
    void onBufferEnd();

    /**
     * The first frame of the video is on screen.
     */
    void onShown();
}
