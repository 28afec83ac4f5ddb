/*
 * Applies a visual state to a CircleView when constructed, then on each frame only requests a
 * layout pass so the view redraws with it. The constructor chosen sets the state: gray reset with
 * optional progress spinner, a solid base color, or a glow color with a stroke size.
 */
package com.lanvino.Views.CircleView;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class CircleAnimation extends Animation {

    private CircleView view;

    public CircleAnimation(CircleView circleView) {
        this(circleView, false);
    }

    public CircleAnimation(CircleView circleView, boolean progressMode) {

        view = circleView;
        view.resetColor();
        view.setIsProgressMode(progressMode);
        view.setStrokeWidth(circleView.strokeWidth);
        // One millisecond unless the caller overrides it, as animateDefaultColor does.
        this.setDuration(1);
    }

    public CircleAnimation(CircleView circleView, int color) {

        view = circleView;
        view.setColorDefault(color);
        view.setIsProgressMode(false);
        view.setStrokeWidth(circleView.strokeWidth);
        this.setDuration(1);
    }

    public CircleAnimation(CircleView circleView, int strokeWidth, int color) {

        view = circleView;
        view.setColor(color);
        view.setIsProgressMode(false);
        view.setStrokeWidth(strokeWidth);
        this.setDuration(1);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        view.requestLayout();
    }
}
