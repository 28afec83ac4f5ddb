/*
 * Base of a fluent builder chain in which T is the concrete builder type, so each setter returns
 * that type and calls chain without casts. It keeps the inputs every animation needs until a
 * subclass's build copies them across.
 */
package com.lanvino.Controllers.Services.FloatingServices.BubbleService.animation.builder.base;

import android.view.View;
import android.view.WindowManager;

import com.lanvino.Controllers.Services.FloatingServices.BubbleService.callbacks.BubbleActionListener;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.callbacks.BubbleMarker;
import com.lanvino.Controllers.Services.FloatingServices.setup.WindowParams;

public abstract class BubbleAnimationBuilder<T extends BubbleAnimationBuilder<T>> {
    protected BubbleMarker updateListener;
    protected WindowManager.LayoutParams params;
    protected View view;
    protected WindowParams bubble;
    /**
     * -1 is the default, and BubbleMoveAnimation reads it as "skip animating and report the end at
     * once".
     */
    protected long duration = -1;
    protected BubbleActionListener endListener;

    /**
     * Package-private, so only builders in this package, such as BubblePositionBuilder, can extend
     * it directly.
     */
    BubbleAnimationBuilder(
            View view,
            WindowManager.LayoutParams params,
            WindowParams bubble) {
        this.view = view;
        this.params = params;
        this.bubble = bubble;
    }

    public T setDuration(long milliseconds) {
        this.duration = milliseconds;
        // This unchecked cast holds only if each subclass passes itself as T, as
        // BubbleMoveAnimationBuilder does.
        return (T) this;
    }

    public T setEndListener(BubbleActionListener endListener) {
        this.endListener = endListener;
        return (T) this;
    }
}
