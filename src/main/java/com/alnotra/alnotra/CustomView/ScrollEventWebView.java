/*
 * WebView that reports touch actions to an optional callback while every event still goes to the
 * base class. Vertical movement is measured between successive move events from raw screen
 * coordinates kept in mPrevX and mPrevY. Moves smaller than SCROLL_MIN skip the callback; down, up
 * and other actions always reach it.
 */
package com.alnotra.alnotra.CustomView;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

public class ScrollEventWebView extends AlnoTraWebView {
    /**
     * Pixel threshold on the vertical change between two move events; below it a move is not
     * reported.
     */
    private static final float SCROLL_MIN = 3;

    float mPrevX;
    float mPrevY;

    public interface OnTouchEventCallback {
        void onTouchStateChanged(int action);
    }

    private OnTouchEventCallback mOnTouchEventCallback;

    public ScrollEventWebView(Context context) {
        super(context);
    }

    public ScrollEventWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollEventWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ScrollEventWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ScrollEventWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
    }

    public void setmOnTouchEventCallback(OnTouchEventCallback callback) {
        this.mOnTouchEventCallback = callback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mPrevX = event.getRawX();
            mPrevY = event.getRawY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float swipeValueY = event.getRawY() - mPrevY;     // up/down
            float swipeValueX = event.getRawX() - mPrevX;     // left/right
            Log.d("alnotra", "x: " + swipeValueX + ", y: " + swipeValueY);
            // The previous position updates on every move, so deltas are per event, not since the
            // down. Y going 100 then 102 gives 2 and no callback, however many such moves add up.
            mPrevX = event.getRawX();
            mPrevY = event.getRawY();

            if (Math.abs(swipeValueY) < SCROLL_MIN) {
                return super.onTouchEvent(event);
            }
        }

        // Reached by every non-move action and by moves of at least SCROLL_MIN vertically;
        // horizontal movement alone never triggers it.
        if (mOnTouchEventCallback != null) {
            mOnTouchEventCallback.onTouchStateChanged(event.getAction());
        }
        return super.onTouchEvent(event);
    }
}
