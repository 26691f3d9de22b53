/*
 * Frame layout that offers every touch event to an optional listener before the normal dispatch to
 * its children.
 */
package com.alnotra.alnotra.CustomView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class DispatchTouchEventListenerLayout extends FrameLayout {

    /**
     * Holds at most one listener; null restores plain frame layout dispatch.
     */
    private DispatchTouchEventListener mListener;

    public DispatchTouchEventListenerLayout(Context context) {
        super(context);
    }

    public DispatchTouchEventListenerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DispatchTouchEventListenerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DispatchTouchEventListenerLayout(Context context, AttributeSet attrs, int defStyle, int defRes) {
        super(context, attrs, defStyle, defRes);
    }

    public void setDispatchTouchEventListener(DispatchTouchEventListener listener) {
        mListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mListener != null) {
            // If the listener returns true, the event is consumed and the short-circuit skips
            // super, so children never see it. If it returns false, normal dispatch runs and its
            // result is returned.
            return mListener.dispatchTouchEvent(ev) || super.dispatchTouchEvent(ev);
        }

        return super.dispatchTouchEvent(ev);
    }

    public interface DispatchTouchEventListener {
        boolean dispatchTouchEvent(MotionEvent ev);
    }

}
