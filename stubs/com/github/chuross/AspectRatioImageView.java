// Stand-in for chuross's AspectRatioImageView (not served): an ImageView whose height follows its
// width in the ratio widthRatio : heightRatio (1 : 1 until set). Only the members the app calls.
package com.github.chuross;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private int mWidthRatio = 1;
    private int mHeightRatio = 1;

    public AspectRatioImageView(Context context) {
        this(context, null);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setWidthRatio(int widthRatio) {
        if (widthRatio > 0) {
            mWidthRatio = widthRatio;
            requestLayout();
        }
    }

    public void setHeightRatio(int heightRatio) {
        if (heightRatio > 0) {
            mHeightRatio = heightRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        setMeasuredDimension(width, (int) ((long) width * mHeightRatio / mWidthRatio));
    }
}
