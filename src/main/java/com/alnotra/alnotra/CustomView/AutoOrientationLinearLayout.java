/*
 * Horizontal linear layout that switches itself to vertical when the measured widths of its
 * children add up to more than its parent's measured width.
 */
package com.alnotra.alnotra.CustomView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.alnotra.alnotra.Util.DebugLog;

public class AutoOrientationLinearLayout extends LinearLayout {

    public AutoOrientationLinearLayout(Context context) {
        this(context, null);
    }

    public AutoOrientationLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoOrientationLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AutoOrientationLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Only a horizontal layout is checked, so once it has turned vertical, this code never
        // sets it back to horizontal.
        if (getParent() instanceof View && getOrientation() == HORIZONTAL) {
            View parent = (View) getParent();

            // A zero width means the parent has not been measured yet, so no comparison is made.
            if (parent.getMeasuredWidth() == 0) {
                return;
            }

            // For example, children of 120, 150 and 100 sum to 370. That is more than a parent 360
            // wide, so the layout turns vertical.
            int childrenWidth = 0;
            for (int i = 0; i < this.getChildCount(); i++) {
                View child = this.getChildAt(i);
                childrenWidth += child.getMeasuredWidth();
            }
            DebugLog.d("child width = " + childrenWidth + ", parent width: " + parent.getMeasuredWidth());

            if (parent.getMeasuredWidth() < childrenWidth) {
                setOrientation(LinearLayout.VERTICAL);
            } else {
                setOrientation(LinearLayout.HORIZONTAL);
            }
        }
    }
}
