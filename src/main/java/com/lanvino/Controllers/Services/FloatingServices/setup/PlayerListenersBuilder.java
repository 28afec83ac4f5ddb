/*
 * Extends the window builder with player callbacks: one controller listener and four MediaPlayer
 * listeners, each held by reference and returned through the same self-typed chaining. A
 * subclass's build method hands these on together with the window fields. Setters may be called in
 * any order, and any field whose setter is never called stays null.
 */
package com.lanvino.Controllers.Services.FloatingServices.setup;

import android.media.MediaPlayer;

import com.lanvino.Views.FloatingPlayerController;

public abstract class PlayerListenersBuilder<T extends PlayerListenersBuilder<T>> extends BaseWindowBuilder<T> {
    /**
     * Callback for the floating player controller, kept apart from the MediaPlayer event listeners
     * below.
     */
    protected FloatingPlayerController.ControllerListener playerListener;

    protected MediaPlayer.OnCompletionListener completionListener;
    protected MediaPlayer.OnErrorListener errorListener;
    protected MediaPlayer.OnSeekCompleteListener seekCompleteListener;
    protected MediaPlayer.OnTimedTextListener timedTextListener;

    public T setPlayerListener(FloatingPlayerController.ControllerListener playerListener){
        this.playerListener = playerListener;
        return (T) this;
    }

    public T setCompletionListener(MediaPlayer.OnCompletionListener completionListener) {
        this.completionListener = completionListener;
        return (T) this;
    }

    public T setErrorListener(MediaPlayer.OnErrorListener errorListener) {
        this.errorListener = errorListener;
        return (T) this;
    }

    public T setSeekCompleteListener(MediaPlayer.OnSeekCompleteListener seekCompleteListener) {
        this.seekCompleteListener = seekCompleteListener;
        return (T) this;
    }

    public T setTimedTextListener(MediaPlayer.OnTimedTextListener timedTextListener) {
        this.timedTextListener = timedTextListener;
        return (T) this;
    }
}
