/*
 * A RelativeLayout container that reports back-key releases to an optional listener and still
 * dispatches every key event through the normal view hierarchy. The listener can be set at any
 * time through setOnBackKeyListener, and all three constructors call an init hook whose body is
 * empty.
 */
package com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.Items;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

public class FloatingPlayerView extends RelativeLayout {
    private OnBackKeyListener backKeyListener;

    public FloatingPlayerView(Context context) {
        super(context);
        init();
    }

    public FloatingPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FloatingPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
    }

    public void setOnBackKeyListener(OnBackKeyListener backKeyListener) {
        this.backKeyListener = backKeyListener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the release of the back key triggers the listener, so one press calls it once; the
        // event then still goes to super, whose result is returned, so the listener never consumes
        // it.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (backKeyListener != null) {
                    backKeyListener.onBackKey();
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    interface OnBackKeyListener {
        void onBackKey();
    }

}
