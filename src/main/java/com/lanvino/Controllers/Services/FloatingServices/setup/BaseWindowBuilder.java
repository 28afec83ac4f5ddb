/*
 * Shared base for the chained window builders: each setter stores one window dependency in a
 * protected field and returns the builder typed as its concrete subclass, and subclasses read
 * those fields in their build methods.
 */
package com.lanvino.Controllers.Services.FloatingServices.setup;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

public abstract class BaseWindowBuilder<T extends BaseWindowBuilder<T>>{
    protected Handler handler;
    protected WindowManager windowManager;
    protected LayoutInflater layoutInflater;
    protected WindowManager.LayoutParams layoutParams;
    protected View.OnTouchListener touchListener;


    public T setHandler(Handler handler) {
        this.handler = handler;
        // The self-typed cast lets a chain such as setHandler(h).setPlayerListener(l) keep the
        // subclass type.
        return (T) this;
    }

    public T setWindowManager(WindowManager windowManager) {
        this.windowManager = windowManager;
        return (T) this;
    }

    public T setLayoutInflater(LayoutInflater layoutInflater) {
        this.layoutInflater = layoutInflater;
        return (T) this;
    }

    public T setLayoutParams(WindowManager.LayoutParams layoutParams) {
        // Stores a fresh copy, so later edits to the caller's params object do not change what
        // build receives.
        this.layoutParams = new WindowManager.LayoutParams();
        this.layoutParams.copyFrom(layoutParams);
        return (T) this;
    }

    public T setTouchListener(View.OnTouchListener touchListener) {
        this.touchListener = touchListener;
        return (T) this;
    }
}
