package com.lanvino.Views.YoutubePlayerView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Root of the player controls that lets its receiver decide, per touch action, whether the
 * touch is taken from the children.
 */
public class VideoTouchRoot extends FrameLayout {

    private TouchReceiver touchReceiver;

    public VideoTouchRoot(Context context) {
        super(context);
    }

    public VideoTouchRoot(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTouchReceiver(TouchReceiver receiver) {
        touchReceiver = receiver;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (touchReceiver != null && touchReceiver.shouldIntercept(ev.getActionMasked())) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    public interface TouchReceiver {
        /**
         * @param action the MotionEvent action
         * @return true to take the touch from the children
         */
        boolean shouldIntercept(int action);
    }
}
