/*
 * Moves a floating window from its current x/y toward a target, or finishes at once when the
 * duration is -1. Each animation frame writes a new params.x and params.y and pushes them to the
 * window through bubble.updateLayout. The end listener runs when the animator ends.
 */
package com.lanvino.Controllers.Services.FloatingServices.BubbleService.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;

import com.lanvino.Controllers.Services.FloatingServices.setup.WindowParams;

public class BubbleMoveAnimation extends BubbleMotion {
    /**
     * A value of -1 on an axis leaves that axis where it is for the whole animation.
     */
    private int targetX, targetY;

    public BubbleMoveAnimation(View view, WindowManager.LayoutParams params, WindowParams bubble) {
        super(view, params, bubble);
    }

    public void setTargetX(int targetX) {
        this.targetX = targetX;
    }

    public void setTargetY(int targetY) {
        this.targetY = targetY;
    }

    public void animateToTarget() {
        // With duration -1 the window isn't moved even if targets are set; only the end listener
        // runs, synchronously, inside this call.
        if (duration == -1) {
            if (endListener != null) {
                endListener.onAction();
            }
        } else {
            // The start is captured once, so every frame interpolates from the same origin rather
            // than from params that earlier frames have already moved.
            final int startX = params.x;
            final int startY = params.y;
            ValueAnimator animator = ValueAnimator.ofInt(0, 100);
            final IntEvaluator evaluator = new IntEvaluator();
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // The 0..100 value becomes a fraction: value 25 with startX 0 and targetX 200
                    // gives fraction 0.25, and IntEvaluator yields x 50.
                    float fraction = (int) valueAnimator.getAnimatedValue() / 100f;
                    if (targetX != -1) {
                        params.x = evaluator.evaluate(fraction, startX, targetX);
                    }
                    if (targetY != -1) {
                        params.y = evaluator.evaluate(fraction, startY, targetY);
                    }
                    // The same LayoutParams object is mutated and reapplied on every frame.
                    bubble.updateLayout(view, params);
                }
            });
            animator.setInterpolator(new LinearInterpolator());
            animator.setDuration(duration);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (endListener != null) {
                        endListener.onAction();
                    }
                }
            });
            animator.start();
        }
    }
}
