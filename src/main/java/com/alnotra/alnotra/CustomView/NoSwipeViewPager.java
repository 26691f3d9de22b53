/*
 * ViewPager whose swipe paging and arrow-key paging are off until setSwipeEnabled(true); while
 * off, touches are neither taken from the child pages nor used by the pager itself.
 */
package com.alnotra.alnotra.CustomView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class NoSwipeViewPager extends ViewPager {
    private boolean mSwipeEnabled;

    public NoSwipeViewPager(Context context) {
        super(context);
        init();
    }

    public NoSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mSwipeEnabled = false;
    }

    public void setSwipeEnabled(boolean enabled) {
        mSwipeEnabled = enabled;
    }

    public boolean isSwipeEnabled() {
        return mSwipeEnabled;
    }

    @Override
    public boolean arrowScroll(int direction) {
        return mSwipeEnabled && super.arrowScroll(direction);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mSwipeEnabled) {
            return super.onInterceptTouchEvent(event);
        }
        // Returning false leaves the touch stream with the child pages.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mSwipeEnabled) {
            return super.onTouchEvent(event);
        }
        // While disabled, each touch event calls performClick and is then declined.
        performClick();
        return false;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
