package com.lanvino.Utils;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * Helper class for managing view animations including pressing, fading and sliding effects.
 * Implements singleton pattern and provides common animation utilities.
 */
public class AnimationHelper {
    private static AnimationHelper instance;
    
    // Pre-configured animations
    private static ScaleAnimation scaleAnimation;
    /**
     * One shared instance each, reused for every view these helpers animate.
     */
    private static AlphaAnimation fadeAnimation;
    
    /**
     * Gets singleton instance, creating one if needed
     */
    public static synchronized AnimationHelper getInstance() {
        if (instance == null) {
            instance = new AnimationHelper();
        }
        return instance;
    }

    /**
     * Configures base animations:
     * - Scale animation for press effect (100ms duration)
     * - Fade animation for pulsing effect (800ms duration)
     */
    private AnimationHelper() {
        // Shrinks to 80% about the view's center.
        scaleAnimation = new ScaleAnimation(1, 0.8f, 1, 0.8f, 
            Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        scaleAnimation.setDuration(100);
        
        fadeAnimation = new AlphaAnimation(1f, 0.15f);
        fadeAnimation.setDuration(800);
        // Repeats until clearAnimation is called on the view.
        fadeAnimation.setRepeatCount(Animation.INFINITE);
    }

    /**
     * Plays press animation and executes callback after a short delay
     */
    public void playPressAnimation(View targetView, Runnable callback) {
        targetView.startAnimation(scaleAnimation);
        // 150 ms is longer than the 100 ms scale, so the callback runs after the press animation
        // ends.
        targetView.postDelayed(callback, 150);
    }

    /**
     * Starts looping fade animation
     */
    public void startFadeLoop(View targetView) {
        targetView.startAnimation(fadeAnimation);
    }

    /**
     * Starts the given alpha animation with delay and callback
     */
    public void fadeIn(View targetView, AlphaAnimation animation, Animation.AnimationListener listener) {
        // Mutates the caller's animation: it ends about 700 ms after start (400 ms offset plus 300
        // ms duration).
        animation.setStartOffset(400);
        animation.setDuration(300);
        animation.setAnimationListener(listener);
        targetView.startAnimation(animation);
    }

    /**
     * Cancels fade animation
     */
    public void cancelFade(View targetView, AlphaAnimation animation) {
        // Removing the listener first keeps clearAnimation from delivering an end callback to it.
        animation.setAnimationListener(null);
        targetView.clearAnimation();
    }

    /**
     * Slides in view with callback
     */
    public void slideIn(View targetView, TranslateAnimation animation, Animation.AnimationListener listener) {
        animation.setDuration(300);
        animation.setAnimationListener(listener);
        targetView.startAnimation(animation);
    }

    /**
     * Cancels slide animation
     */
    public void cancelSlide(View targetView, TranslateAnimation animation) {
        animation.setAnimationListener(null);
        targetView.clearAnimation();
    }

    /**
     * Animates view with start and completion callbacks
     */
    public void animateWithCallback(View view, Animation anim, ViewCallback callback) {
        // Replaces any listener already set on anim.
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // onStart is delivered only when the callback also implements the package-private
                // ViewStartCallback.
                if (callback != null && callback instanceof ViewStartCallback) {
                    ((ViewStartCallback) callback).onStart(view);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (callback != null) {
                    callback.accept(view);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        view.startAnimation(anim);
    }

    /**
     * Simple view operation callback
     */
    public interface ViewCallback {
        void accept(View view);
    }

    /**
     * Animation start callback
     */
    interface ViewStartCallback {
        void onStart(View view);
    }
}
