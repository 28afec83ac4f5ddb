/*
 * Turns the values gathered by the fluent base builders into a BubbleMoveAnimation, copying the
 * duration, targets and listeners. Values never set keep the builder defaults of -1, so an
 * unconfigured build finishes immediately without moving anything.
 */
package com.lanvino.Controllers.Services.FloatingServices.BubbleService.animation.builder;

import android.view.View;
import android.view.WindowManager;

import com.lanvino.Controllers.Services.FloatingServices.BubbleService.animation.BubbleMoveAnimation;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.animation.builder.base.BubblePositionBuilder;
import com.lanvino.Controllers.Services.FloatingServices.setup.WindowParams;

public final class BubbleMoveAnimationBuilder extends BubblePositionBuilder<BubbleMoveAnimationBuilder> {
    public BubbleMoveAnimationBuilder(View view, WindowManager.LayoutParams params, WindowParams bubble) {
        super(view, params, bubble);
    }

    /**
     * Each call creates a new animation that holds the same params reference, so running it
     * mutates the caller's LayoutParams.
     */
    public BubbleMoveAnimation build() {
        BubbleMoveAnimation moveAnim = new BubbleMoveAnimation(view, params, bubble);
        moveAnim.setDuration(duration);
        moveAnim.setTargetX(targetX);
        moveAnim.setTargetY(targetY);
        moveAnim.setUpdateListener(updateListener);
        moveAnim.setEndListener(endListener);
        return moveAnim;
    }
}
