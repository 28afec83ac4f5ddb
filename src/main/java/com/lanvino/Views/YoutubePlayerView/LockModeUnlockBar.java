/*
 * Draws a rounded track with a round knob and follows a sideways drag of that knob. It calls the
 * listener only when the drag is released with the knob at the track's right end. onTouchEvent
 * keeps dragging, downX and knobOffset between events, and onDraw reads knobOffset to place the
 * knob.
 */
package com.lanvino.Views.YoutubePlayerView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * "Slide to unlock" bar of the player's lock mode: a knob that is dragged from the left end of a
 * track. Letting go at the right end unlocks; anywhere else the knob goes back.
 */
public class LockModeUnlockBar extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();

    private OnUnlockListener onUnlockListener;
    private boolean dragging;
    private float downX;
    private float knobOffset;

    public LockModeUnlockBar(Context context) {
        this(context, null);
    }

    public LockModeUnlockBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0x66FFFFFF);
        knobPaint.setColor(Color.WHITE);
    }

    public void setOnUnlockListener(OnUnlockListener listener) {
        onUnlockListener = listener;
    }

    private float maxOffset() {
        // The knob is a circle as tall as the view, so its left edge can travel width minus
        // height: width 300, height 60 gives 0 to 240.
        return getWidth() - getHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a press on the knob starts a slide.
                dragging = event.getX() <= getHeight();
                downX = event.getX();
                // Returning false on a down off the knob means this view gets no more events of
                // that gesture.
                return dragging;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // The offset is finger travel since the down, clamped to the track: down at
                    // 20, move to 300, with max 240, gives 240.
                    knobOffset = Math.max(0, Math.min(maxOffset(), event.getX() - downX));
                    invalidate();
                }
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only an up counts, never a cancel. Because of the clamp, reaching the end means
                // knobOffset equals maxOffset.
                boolean unlocked = dragging && event.getActionMasked() == MotionEvent.ACTION_UP
                        && knobOffset >= maxOffset();
                dragging = false;
                knobOffset = 0;
                invalidate();
                // The knob is already reset before the listener runs.
                if (unlocked && onUnlockListener != null) {
                    onUnlockListener.onUnlock();
                }
                return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        track.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(track, radius, radius, trackPaint);
        // The knob's centre is knobOffset plus radius, drawn at 0.8 radius so it sits inside the
        // track.
        canvas.drawCircle(knobOffset + radius, radius, radius * 0.8f, knobPaint);
    }

    public interface OnUnlockListener {
        void onUnlock();
    }
}
