package com.lanvino.Views.YoutubePlayerView.interfaces;

/**
 * What the player controls work on: playback, position and buffering of a video view. Times are
 * in ms, the buffer in percent.
 */
public interface PlayerControl {

    void start();

    void pause();

    boolean isPlaying();

    int getDuration();

    int getCurrentPosition();

    void seekTo(int position);

    int getBufferPercentage();
}
