/*
 * Linear layout that infers the soft keyboard showing and hiding from its own measure passes and
 * reports this to one listener. With an adjustPan window the layout is not resized, so the
 * keyboard height is taken from the visible display frame. Otherwise, a large change in measured
 * height is treated as the keyboard.
 */
package com.alnotra.alnotra.CustomView;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.alnotra.alnotra.Util.ScreenUtils;

public class DetectableKeyboardEventLayout extends LinearLayout {

    /**
     * In pixels; height changes of this size or less are not treated as the keyboard.
     */
    private static final int MIN_KEYBOARD_HEIGHT = 200;

    private KeyboardListener mKeyboardListener;
    private Rect r = new Rect();

    private int prevKeyboardHeight = 0;

    public DetectableKeyboardEventLayout(Context context) {
        super(context);
    }

    public DetectableKeyboardEventLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setKeyboardListener(KeyboardListener listener) {
        mKeyboardListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mKeyboardListener == null) {
            return;
        }
        if (isSoftInputPanned()) {
            calcKeyboardHeightPanned();
            return;
        } else {

            // Compares the offered height with the current one. An old height of 1800 and a new
            // one of 1100 give 700, which is above 200, so the keyboard is reported shown. The
            // reverse gives -700, reported as hidden.
            final int newHeight = MeasureSpec.getSize(heightMeasureSpec);
            final int oldHeight = getHeight();
            final int difference = oldHeight - newHeight;
            if (difference == 0) { return; }

            // Posted so the callbacks run after this pass, when getHeight returns the new height
            // passed to onLayoutHeightChanged. A change of 200 or less still reports the height.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (difference > MIN_KEYBOARD_HEIGHT) {
                        // keyboard pops up
                        mKeyboardListener.onKeyboardShown();
                    } else if (difference < -MIN_KEYBOARD_HEIGHT) {
                        // keyboard goes down
                        mKeyboardListener.onKeyboardHidden();
                    }
                    mKeyboardListener.onLayoutHeightChanged(getHeight());
                }
            });
        }

    }

    private boolean isSoftInputPanned() {
        if (!(getContext() instanceof Activity)) {
            return false;
        }

        return (((Activity) getContext()).getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST) == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
    }

    private void calcKeyboardHeightPanned() {
        if (!(getContext() instanceof Activity)) {
            return;
        }

        final int screenHeight = ScreenUtils.getScreenHeight((Activity) getContext());
        getWindowVisibleDisplayFrame(r);
        // A screen height of 2000 and a visible bottom of 1300 give 700, reported as shown; 0 or
        // less is reported as hidden. Here onLayoutHeightChanged receives this keyboard height,
        // not the layout height.
        final int keyboardHeight = screenHeight - r.bottom;
        // Only changes are reported. prevKeyboardHeight starts at 0, so no hidden event fires
        // until a keyboard has been seen.
        if (keyboardHeight == prevKeyboardHeight) {
            return;
        }

        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (keyboardHeight <= 0) {
                    mKeyboardListener.onKeyboardHidden();
                } else {
                    mKeyboardListener.onKeyboardShown();
                }
                mKeyboardListener.onLayoutHeightChanged(keyboardHeight);
            }
        });

        prevKeyboardHeight = keyboardHeight;
    }

    public interface KeyboardListener {

        void onKeyboardShown();

        void onKeyboardHidden();

        void onLayoutHeightChanged(int height);
    }
}
