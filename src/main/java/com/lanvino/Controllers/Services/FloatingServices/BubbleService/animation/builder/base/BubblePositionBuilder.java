/*
 * Adds target coordinates to the fluent builder chain for animations that move a window.
 */
package com.lanvino.Controllers.Services.FloatingServices.BubbleService.animation.builder.base;

import android.view.View;
import android.view.WindowManager;

import com.lanvino.Controllers.Services.FloatingServices.setup.WindowParams;

public abstract class BubblePositionBuilder<T extends BubblePositionBuilder<T>>
        extends BubbleAnimationBuilder<T> {
    /**
     * -1 leaves that axis unmoved, so setting only one target animates a single axis.
     */
    protected int targetX = -1;
    protected int targetY = -1;

    public BubblePositionBuilder(View view, WindowManager.LayoutParams params, WindowParams bubble) {
        super(view, params, bubble);
    }

    public T setTargetX(int targetX) {
        this.targetX = targetX;
        return (T) this;
    }

    public T setTargetY(int targetY) {
        this.targetY = targetY;
        return (T) this;
    }
}
