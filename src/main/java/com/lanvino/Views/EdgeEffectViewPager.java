package com.lanvino.Views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager with the edge glow at both ends whose swiping can be locked: while locked, touches
 * go to the pages and never turn the page (pages are then changed with setCurrentItem only).
 */
public class EdgeEffectViewPager extends ViewPager {

    private boolean lockScroll = false;

    public EdgeEffectViewPager(Context context) {
        super(context);
    }

    public EdgeEffectViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLockScroll(boolean lockScroll) {
        this.lockScroll = lockScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !lockScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !lockScroll && super.onTouchEvent(ev);
    }
}
