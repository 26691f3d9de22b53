/*
 * Extends the rounded image view so that its height always follows its measured width, using an
 * integer width:height ratio. The constructors pass their attributes to init, which reads and
 * checks both ratios. onMeasure then scales the height from them. Both ratios stay at 1 when no
 * attributes are given.
 */
package com.alnotra.alnotra.CustomView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;

import androidx.core.view.ViewCompat;

import com.makeramen.roundedimageview.RoundedImageView;
import com.alnotra.alnotra.R;

public class AspectRoundedImageView extends RoundedImageView {

    /**
     * Used for both ratios when nothing else sets them, so by default the view is square.
     */
    private static final int DEFAULT_ASPECT_RATIO = 1;

    private int mWidthRatio = DEFAULT_ASPECT_RATIO;
    private int mHeightRatio = DEFAULT_ASPECT_RATIO;

    private Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path mMaskPath;

    public AspectRoundedImageView(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public AspectRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public AspectRoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    /**
     * Returns early when there are no attributes. In that case both ratios stay at 1 and the layer
     * and paint setup below is skipped. Every constructor passes 0 as defStyleRes.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        if (attrs == null) {
            return;
        }

        TypedArray amountImageViewAttr = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRoundedImageView, defStyleAttr, defStyleRes);
        // index 1: width ratio, index 0: height ratio
        mWidthRatio = amountImageViewAttr.getInteger(1,
                DEFAULT_ASPECT_RATIO);
        mHeightRatio = amountImageViewAttr.getInteger(0,
                DEFAULT_ASPECT_RATIO);
        amountImageViewAttr.recycle();

        // Checked after reading, so a zero or negative value from XML throws here instead of
        // reaching the division in onMeasure.
        validateRatio(mWidthRatio);
        validateRatio(mHeightRatio);

        ViewCompat.setLayerType(this, ViewCompat.LAYER_TYPE_SOFTWARE, null);

        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int currentWidth = getMeasuredWidth();
        // The height spec is ignored. For a width of 300 and a 16:9 ratio, 300 / 16 = 18.75, times
        // 9 = 168.75, which rounds to 169.
        int currentHeight = Math.round(((float) currentWidth / mWidthRatio) * mHeightRatio);
        setMeasuredDimension(currentWidth, currentHeight);
    }

    public int getWidthRatio() {
        return mWidthRatio;
    }

    /**
     * Rejects 0 or less, which keeps the divisor in onMeasure positive. The new value is used at
     * the next measure pass.
     */
    public void setWidthRatio(int widthRatio) {
        validateRatio(widthRatio);
        mWidthRatio = widthRatio;
    }

    public int getHeightRatio() {
        return mHeightRatio;
    }

    public void setHeightRatio(int heightRatio) {
        validateRatio(heightRatio);
        mHeightRatio = heightRatio;
    }

    private void validateRatio(int ratio) {
        if (ratio <= 0)
            throw new IllegalArgumentException("ratio > 0");
    }

}
