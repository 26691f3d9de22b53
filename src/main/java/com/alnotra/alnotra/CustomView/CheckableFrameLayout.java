/*
 * Frame layout that carries a checked flag and exposes it to drawables as the checked state. When
 * toggling is turned on, each click flips the flag. setChecked changes the flag quietly, while
 * toggle also tells the registered listener, so only changes made by clicks or toggle() are
 * reported.
 */
package com.alnotra.alnotra.CustomView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;

public class CheckableFrameLayout extends FrameLayout implements Checkable {

    private final static int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    /**
     * Starts false, so the updateToggle call in each constructor clears the click listener.
     */
    private boolean mChecked = false;
    private boolean mCanToggle = false;
    private OnCheckedChangeListener mListener;

    public interface OnCheckedChangeListener {
        void onCheckedChanged(View v, boolean checked);
    }

    public CheckableFrameLayout(Context context) {
        super(context);
        updateToggle();
    }

    public CheckableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateToggle();
    }

    public CheckableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        updateToggle();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so that state_checked can be merged in without overflowing the
        // array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public void setChecked(boolean checked) {
        // Does not call the listener; only toggle reports changes.
        mChecked = checked;
        refreshDrawableState();
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        mChecked = !mChecked;
        refreshDrawableState();
        if (mListener != null) {
            mListener.onCheckedChanged(this, mChecked);
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }

    /**
     * Enabling installs a click listener that calls toggle, and disabling sets the click listener
     * to null. Either way, any click listener set elsewhere is replaced.
     */
    public void setCanToggle(boolean canToggle) {
        mCanToggle = canToggle;
        updateToggle();
    }

    private void updateToggle() {
        if (mCanToggle) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle();
                }
            });
        } else {
            setOnClickListener(null);
        }
    }

}
