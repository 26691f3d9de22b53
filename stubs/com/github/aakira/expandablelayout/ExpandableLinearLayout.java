// Stand-in for aakira's expandable-layout ExpandableLinearLayout (not served): a LinearLayout that
// shows its children in full when expanded and nothing when collapsed, animating the shown height
// between the two. Attributes ael_expanded and ael_duration (stubs/res/values/stubs_attrs.xml).
// Only the members the app calls.
package com.github.aakira.expandablelayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;

/**
 * This stub reads only ael_expanded and ael_duration and offers no listener callbacks, while the
 * library also reads attributes such as ael_orientation and ael_interpolator.
 */
public class ExpandableLinearLayout extends LinearLayout {
    private final int mDuration;
    private boolean mExpanded;
    /** The height shown while animating, or -1. */
    private int mAnimatedHeight = -1;
    private ValueAnimator mAnimator;

    public ExpandableLinearLayout(Context context) {
        this(context, null);
    }

    public ExpandableLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpandableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = attribute(attrs, "ael_expanded");
        mExpanded = a.getBoolean(0, false);
        a.recycle();
        a = attribute(attrs, "ael_duration");
        mDuration = a.getInt(0, 300);
        a.recycle();
    }

    private TypedArray attribute(AttributeSet attrs, String name) {
        int id = getResources().getIdentifier(name, "attr", getContext().getPackageName());
        return getContext().obtainStyledAttributes(attrs, new int[]{id});
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Only the height is ever clipped or animated, whatever the orientation. The library also
        // expands sideways when ael_orientation is horizontal, and this stub ignores that.
        int height = mAnimatedHeight >= 0 ? mAnimatedHeight : mExpanded ? getMeasuredHeight() : 0;
        setMeasuredDimension(getMeasuredWidth(), height);
    }

    /** Measures the children again, after their content changed. */
    public void initLayout() {
        requestLayout();
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void expand() {
        expand(mDuration, new AccelerateDecelerateInterpolator());
    }

    public void collapse() {
        collapse(mDuration, new AccelerateDecelerateInterpolator());
    }

    public void expand(long duration, TimeInterpolator interpolator) {
        change(true, duration, interpolator);
    }

    public void collapse(long duration, TimeInterpolator interpolator) {
        change(false, duration, interpolator);
    }

    private void change(boolean expand, long duration, TimeInterpolator interpolator) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        int from = getHeight();
        mExpanded = expand;
        mAnimatedHeight = -1;
        if (duration <= 0 || !isLaidOut()) {
            requestLayout();
            return;
        }
        measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mAnimator = ValueAnimator.ofInt(from, getMeasuredHeight());
        mAnimator.setDuration(duration);
        mAnimator.setInterpolator(interpolator);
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
}
