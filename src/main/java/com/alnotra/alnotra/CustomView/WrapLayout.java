/*
 * RelativeLayout that flows its children into rows. Before each measure pass it rewrites every
 * child's relative rules: a child goes beside the previous child, or below the first child of the
 * row when the row is full. Rules point at view ids, so both add paths give id-less children a
 * generated id first. The base RelativeLayout measure then lays out the children by the rules just
 * set.
 */
package com.alnotra.alnotra.CustomView;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class WrapLayout extends RelativeLayout {
    private int mIdIndex = 0;

    public WrapLayout(Context context) {
        super(context);
    }

    public WrapLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WrapLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void addView(View child) {
        // Rules refer to ids, so children need one. Every add path assigns it.
        if (child.getId() == -1) {
            child.setId(View.generateViewId());
        }
        super.addView(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child.getId() == -1) {
            child.setId(View.generateViewId());
        }
        super.addView(child, index, params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();
        if (count > 0) {

            // Row width is checked against the size part of the spec only; children are measured
            // with spec 0, i.e. unspecified, so each reports its natural width and only those
            // widths are summed.
            int maxWidth = MeasureSpec.getSize(widthMeasureSpec);

            // firstView is the first view of the current row, prevView the last placed view
            View firstView = getChildAt(0);
            View prevView = firstView;
            firstView.measure(0, 0);
            int currentTotal = firstView.getMeasuredWidth();

            for (int i = 1; i < count; i++) {
                Log.d("alnotra", "onMeasure currentTotal : " + currentTotal + ", max : " + maxWidth);
                View currentView = getChildAt(i);
                currentView.measure(0, 0);
                int width = currentView.getMeasuredWidth();

                Log.d("alnotra", "onMeasure width : " + width);

                LayoutParams layoutParams = (LayoutParams) currentView.getLayoutParams();

                // The start/end variants remain when the resolved direction is neither LTR nor
                // RTL.
                int appendRule = RelativeLayout.ALIGN_START;
                int bottomRule = RelativeLayout.END_OF;

                if (getLayoutDirection() == LAYOUT_DIRECTION_LTR) {
                    appendRule = RelativeLayout.ALIGN_LEFT;
                    bottomRule = RelativeLayout.RIGHT_OF;
                } else if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
                    appendRule = RelativeLayout.ALIGN_RIGHT;
                    bottomRule = RelativeLayout.LEFT_OF;
                }

                currentTotal += width;
                // A child fits only when the running total stays strictly below maxWidth. E.g.
                // with maxWidth 300 and widths 120, 100, 90, the total 220 fits beside the first
                // child, while 310 starts a new row under the 120-wide child.
                if (maxWidth > currentTotal) {

                    // Layout params persist across passes, so the opposite rules are removed; a
                    // child that changed rows would otherwise keep both placements.
                    layoutParams.removeRule(RelativeLayout.BELOW);
                    layoutParams.removeRule(appendRule);
                    layoutParams.addRule(RelativeLayout.ALIGN_TOP, prevView.getId());
                    layoutParams.addRule(bottomRule, prevView.getId());
                } else {

                    layoutParams.removeRule(RelativeLayout.ALIGN_TOP);
                    layoutParams.removeRule(bottomRule);
                    layoutParams.addRule(RelativeLayout.BELOW, firstView.getId());
                    layoutParams.addRule(appendRule, firstView.getId());
                    // A new row starts here: the running total restarts from this child's width,
                    // and this child becomes the anchor for the next wrap.
                    currentTotal = currentView.getMeasuredWidth();
                    firstView = currentView;
                }
                currentView.setLayoutParams(layoutParams);
                prevView = currentView;
            }
        }
        // Runs after the rules are set, so the base measure places the children by them.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
