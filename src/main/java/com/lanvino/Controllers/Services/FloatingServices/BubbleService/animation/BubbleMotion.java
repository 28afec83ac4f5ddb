/*
 * Holds the shared state of a floating-window animation: the view, the window's layout params, the
 * WindowParams that applies layout changes, a duration and the listeners. Subclasses read these
 * package fields directly, and the setters fill them in after construction, which is how the
 * builder configures them.
 */
package com.lanvino.Controllers.Services.FloatingServices.BubbleService.animation;

import android.view.View;
import android.view.WindowManager;

import com.lanvino.Controllers.Services.FloatingServices.BubbleService.callbacks.BubbleActionListener;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.callbacks.BubbleMarker;
import com.lanvino.Controllers.Services.FloatingServices.setup.WindowParams;

public abstract class BubbleMotion {
    WindowManager.LayoutParams params;

    /**
     * BubbleMoveAnimation treats -1 as "no animation" and just fires the end listener; the field
     * itself defaults to 0 unless set.
     */
    long duration;
    BubbleMarker updateListener;
    BubbleActionListener endListener;

    View view;
    WindowParams bubble;

    public BubbleMotion(View view, WindowManager.LayoutParams params, WindowParams bubble) {
        this.view = view;
        this.params = params;
        this.bubble = bubble;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setUpdateListener(BubbleMarker updateListener) {
        this.updateListener = updateListener;
    }

    public void setEndListener(BubbleActionListener endListener) {
        this.endListener = endListener;
    }
}
