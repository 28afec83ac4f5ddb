package com.lanvino.Views.gesture;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listener for views that are dragged around (bubbles, the floating player) and also
 * answer taps and long presses. A press starts as a tap; it stops being one when the finger
 * moves past the touch slop or stays down for the long-press timeout (onCancel, then onLongPress
 * in the second case). Releasing always reports onRelease, and onClick only while the press is
 * still a tap. All callbacks run on the main thread and one gesture is tracked at a time, so one
 * listener may serve several views.
 */
public class TouchGestureListener implements View.OnTouchListener {

    private final long longPressTimeout;
    private final TouchGestureCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private View touchedView;
    private MotionEvent downEvent;
    private float downRawX;
    private float downRawY;
    private boolean tapping;

    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            if (tapping) {
                tapping = false;
                callback.onCancel(touchedView, downEvent);
                callback.onLongPress(touchedView, downEvent);
            }
        }
    };

    /**
     * @param longPressTimeout ms a still press must last to become a long press
     */
    public TouchGestureListener(long longPressTimeout, TouchGestureCallback callback) {
        this.longPressTimeout = longPressTimeout;
        this.callback = callback;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        long duration = downEvent == null ? 0 : event.getEventTime() - downEvent.getEventTime();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (downEvent != null) {
                    downEvent.recycle();
                }
                downEvent = MotionEvent.obtain(event);
                touchedView = v;
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                tapping = true;
                callback.onDown(v, event);
                handler.postDelayed(longPressRunnable, longPressTimeout);
                break;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                if (tapping && (Math.abs(event.getRawX() - downRawX) > slop || Math.abs(event.getRawY() - downRawY) > slop)) {
                    endTap(v, event);
                }
                callback.onMove(v, event, duration);
                break;
            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(longPressRunnable);
                callback.onRelease(v, event, duration);
                if (tapping) {
                    tapping = false;
                    callback.onClick(v, event);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (tapping) {
                    endTap(v, event);
                }
                callback.onRelease(v, event, duration);
                break;
        }
        return true;
    }

    private void endTap(View v, MotionEvent event) {
        handler.removeCallbacks(longPressRunnable);
        tapping = false;
        callback.onCancel(v, event);
    }

    /**
     * Duration arguments are the ms since the press went down.
     */
    public interface TouchGestureCallback {
        void onDown(View view, MotionEvent event);

        void onMove(View view, MotionEvent event, long duration);

        void onRelease(View view, MotionEvent event, long duration);

        void onClick(View view, MotionEvent event);

        void onLongPress(View view, MotionEvent event);

        /**
         * The press is no longer a tap: it moved or turned into a long press.
         */
        void onCancel(View view, MotionEvent event);
    }
}
