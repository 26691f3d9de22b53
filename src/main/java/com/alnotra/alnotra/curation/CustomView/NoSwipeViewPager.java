/*
 * A ViewPager whose user paging can be switched off, and which starts with it off. While it is
 * off, touch drags and arrow-key paging are ignored, and only programmatic calls such as
 * setCurrentItem change the page.
 */
package com.alnotra.alnotra.curation.CustomView;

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

    private void init()
    {
        mSwipeEnabled = false;
    }

    @Override
    public boolean arrowScroll(int direction) {
        // The short-circuit keeps arrow keys from changing pages while disabled and reports them
        // as not handled.
        return mSwipeEnabled && super.arrowScroll(direction);
    }

    public void setSwipeEnabled(boolean enable) {
        mSwipeEnabled = enable;
    }

    public boolean isSwipeEnabled() {
        return mSwipeEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mSwipeEnabled) {
            return super.onInterceptTouchEvent(event);
        }

        // Returning false leaves the events to the child pages instead of starting a drag.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mSwipeEnabled) {
            return super.onTouchEvent(event);
        }

        performClick();

        return false;
    }

    // Overridden to pair with the performClick() call in onTouchEvent for accessibility
    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
