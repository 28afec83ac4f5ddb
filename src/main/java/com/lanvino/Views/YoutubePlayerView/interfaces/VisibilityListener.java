package com.lanvino.Views.YoutubePlayerView.interfaces;

/**
 * Told when the player controls are shown or hidden.
 */
public interface VisibilityListener {

    void onVisibilityChanged(boolean visible);
}
