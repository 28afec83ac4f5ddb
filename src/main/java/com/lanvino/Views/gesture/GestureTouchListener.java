package com.lanvino.Views.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Touch listener that turns the touches on a view into taps and long presses. A tap on a
 * TextView reports the character offset under the finger (the cursor position an editor opened
 * by the tap starts at); on any other view it reports -1.
 */
public class GestureTouchListener implements View.OnTouchListener {

    private final GestureCallback callback;

    private GestureDetector detector;

    private View touchedView;

    public GestureTouchListener(GestureCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        touchedView = v;
        if (detector == null) {
            detector = new GestureDetector(v.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    int offset = touchedView instanceof TextView
                            ? ((TextView) touchedView).getOffsetForPosition(e.getX(), e.getY()) : -1;
                    callback.onTap(offset);
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    callback.onLongPress();
                }
            });
        }
        return detector.onTouchEvent(event);
    }

    public interface GestureCallback {
        void onTap(int clicks);

        void onLongPress();
    }
}
