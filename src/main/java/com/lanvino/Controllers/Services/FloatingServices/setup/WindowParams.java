/*
 * Holds the handler, window manager, inflater, layout params and touch listener a floating window
 * needs, and exposes them through getters. The layout params are copied again on construction, so
 * this object's params and the builder's are separate objects. getLayoutParams returns that stored
 * copy itself, so a caller that edits it changes the stored value. updateLayout forwards a view
 * and new params to the window manager.
 */
package com.lanvino.Controllers.Services.FloatingServices.setup;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

public class WindowParams {
    private Handler handler;
    private WindowManager windowManager;
    private LayoutInflater inflater;
    private WindowManager.LayoutParams layoutParams;
    private View.OnTouchListener touchListener;

    public WindowParams(Handler handler, WindowManager wm, LayoutInflater inflater, WindowManager.LayoutParams layoutParams,
                        View.OnTouchListener touchListener) {
        this.handler = handler;
        this.windowManager = wm;
        this.inflater = inflater;
        this.layoutParams = new WindowManager.LayoutParams();
        this.layoutParams.copyFrom(layoutParams);
        this.touchListener = touchListener;
    }

    public Handler getHandler() {
        return handler;
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public WindowManager.LayoutParams getLayoutParams() {
        return layoutParams;
    }

    public View.OnTouchListener getTouchListener() {
        return touchListener;
    }

    // Any failure while updating the view layout is ignored.
    public void updateLayout(View view, WindowManager.LayoutParams layoutParams) {
        try {
            windowManager.updateViewLayout(view, layoutParams);
        } catch (Exception ex) {
        }
    }
    }
