// Stand-in for chuross's expandable-layout ExpandableLayout (not served): a FrameLayout that shows
// its children in full when expanded and only its top collapse height when collapsed, animating
// the shown height between the two over the duration. Attributes exl_collapseHeight, exl_duration
// and exl_expanded (stubs/res/values/stubs_attrs.xml). Only the members the app calls.
package com.github.chuross.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ExpandableLayout extends FrameLayout {
    private int mCollapseHeight;
    private int mDuration;
    private boolean mExpanded;
    /** The height shown while animating, or -1. */
    private int mAnimatedHeight = -1;
    private ValueAnimator mAnimator;

    public ExpandableLayout(Context context) {
        this(context, null);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpandableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = attribute(attrs, "exl_collapseHeight");
        mCollapseHeight = a.getDimensionPixelSize(0, 0);
        a.recycle();
        a = attribute(attrs, "exl_duration");
        mDuration = a.getInt(0, 300);
        a.recycle();
        a = attribute(attrs, "exl_expanded");
        mExpanded = a.getBoolean(0, false);
        a.recycle();
    }

    private TypedArray attribute(AttributeSet attrs, String name) {
        int id = getResources().getIdentifier(name, "attr", getContext().getPackageName());
        return getContext().obtainStyledAttributes(attrs, new int[]{id});
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int full = getMeasuredHeight();
        int height = mAnimatedHeight >= 0 ? mAnimatedHeight : mExpanded ? full : Math.min(mCollapseHeight, full);
        setMeasuredDimension(getMeasuredWidth(), height);
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void expand() {
        expand(true);
    }

    public void expand(boolean animate) {
        change(true, animate);
    }

    public void collapse() {
        collapse(true);
    }

    public void collapse(boolean animate) {
        change(false, animate);
    }

    private void change(boolean expand, boolean animate) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        int from = getHeight();
        mExpanded = expand;
        mAnimatedHeight = -1;
        if (!animate || mDuration <= 0 || !isLaidOut()) {
            requestLayout();
            return;
        }
        measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mAnimator = ValueAnimator.ofInt(from, getMeasuredHeight());
        mAnimator.setDuration(mDuration);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mAnimatedHeight = (int) animation.getAnimatedValue();
                requestLayout();
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mAnimatedHeight = -1;
                requestLayout();
            }
        });
        mAnimator.start();
    }

    public void setCollapseHeight(int collapseHeight) {
        mCollapseHeight = collapseHeight;
        requestLayout();
    }

    public int getCollapseHight() {
        return mCollapseHeight;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }
}
