/*
 * Seek bar that draws a tick at each step from 0 to max, with optional text labels under the
 * ticks. The configured thumb is kept in mThumb, and the base class gets a transparent rectangle
 * of the same size so its layout still leaves room for a thumb. onMeasure adds the label text
 * height and onDraw shifts the bar up by half of it. paintTickMarks then walks the track one step
 * at a time, drawing a tick, passed tick or the thumb, plus a label at each step.
 */
package com.alnotra.alnotra.CustomView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.alnotra.alnotra.R;

/**
 * Seek bar that draws a mark at each step from 0 to max, with optional labels below. The thumb is
 * painted by paintTickMarks.
 */
public class TickMarkSeekBar extends AppCompatSeekBar {

    private Drawable mTickMark;
    private Drawable mPassedTickMark;
    private Drawable mThumb;

    private Paint mPaint;
    private String[] mLabels;
    private float mTextHeight = 0;
    private float mTextAscent = 0f;

    public TickMarkSeekBar(Context context) {
        this(context, null);
    }

    public TickMarkSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.seekBarStyle);
    }

    public TickMarkSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(attrs, defStyle);
    }

    // region Initialize

    private void applyAttributes(AttributeSet attrs, int defStyle) {
        if (getThumb() != null) {
            mThumb = getThumb();
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.RECTANGLE);
            gd.setColor(0);
            gd.setSize(mThumb.getIntrinsicWidth(), mThumb.getIntrinsicHeight());
            setThumb(gd);
        }

        mPaint = new Paint();
        mPaint.setAntiAlias(true);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TickMarkSeekBar, defStyle, 0);
        try {
            mTickMark = a.getDrawable(R.styleable.TickMarkSeekBar_tickMark);
            mPassedTickMark = a.getDrawable(R.styleable.TickMarkSeekBar_passedTickMark);
            // Without these attributes the text size is 0 and the label color is opaque black.
            mPaint.setTextSize(a.getDimension(R.styleable.TickMarkSeekBar_labelTextSize, 0));
            mPaint.setColor(a.getColor(R.styleable.TickMarkSeekBar_labelColor, 0xff000000));
        } finally {
            a.recycle();
        }

        Paint.FontMetrics metrics = mPaint.getFontMetrics();
        // mTextHeight sets the extra label space, and mTextAscent lets a baseline be placed so the
        // top of the text sits at a chosen y.
        mTextHeight = metrics.descent - metrics.ascent;
        mTextAscent = -metrics.ascent;
    }

    // endregion

    // region Override

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (mPaint != null) {
            // Move center to under the thumb
            canvas.translate(0, -(mTextHeight / 2f));
        }
        super.onDraw(canvas);
        paintTickMarks(canvas);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Rounded up so the label strip never loses a partial pixel.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() + (int) Math.ceil(mTextHeight));
    }

    // endregion

    // region Public

    public void setLabel(String[] labels) {
        mLabels = labels;
    }

    // endregion

    // region TickMark draw

    private void paintTickMarks(Canvas canvas) {
        if (mTickMark == null) {
            GradientDrawable empty = new GradientDrawable();
            empty.setColor(0);
            mTickMark = empty;
        }

        if (mThumb == null) {
            return;
        }

        final int count = this.getMax();
        if (count < 0) {
            return;
        }

        final int w = mTickMark.getIntrinsicWidth();
        final int h = mTickMark.getIntrinsicHeight();
        final int thumbW = mThumb.getIntrinsicWidth() / 2;
        final int thumbH = mThumb.getIntrinsicHeight() / 2;
        // A drawable with no intrinsic size reports -1, giving a half-size of 1 and so a 2x2 box;
        // the transparent fallback above is such a drawable.
        final int half_w = w >= 0 ? w / 2 : 1;
        final int half_h = h >= 0 ? h / 2 : 1;

        // draw ticks
        mTickMark.setBounds(-half_w, -half_h, half_w, half_h);

        if (mPassedTickMark != null) {
            mPassedTickMark.setBounds(-half_w, -half_h, half_w, half_h);
        }

        // Gap between ticks, which is the width inside the padding, widened by twice the thumb
        // offset and reduced by the full thumb width (thumbW is half), split into count gaps. E.g.
        // width 500, padding 20 each, offset 16, 32-wide thumb, max 4: (500-40+32-32)/4 = 115.
        final float scale = ((float) this.getWidth() - this.getPaddingLeft() - this.getPaddingRight() + (2 * this.getThumbOffset()) - thumbW * 2) / (float) count;

        final int save = canvas.save();

        // tick mark is lined up with seek bar thumb
        canvas.translate(this.getPaddingLeft() - this.getThumbOffset() + thumbW, this.getHeight() / 2);

        // Each pass draws at the current origin and then moves it by scale; in the example the
        // origin starts at 20-16+16 = 20, so steps fall at 20, 135, 250, 365 and 480.
        for (int i = 0; i <= count; i++) {
            // The step equal to the progress gets the real thumb instead of a tick; earlier steps
            // use mPassedTickMark when one is set.
            if (mThumb != null && i == this.getProgress()) {
                mThumb.setBounds(-thumbW, -thumbH, thumbW, thumbH);
                mThumb.draw(canvas);
            } else {
                if (mPassedTickMark != null && i < this.getProgress()) {
                    mPassedTickMark.draw(canvas);
                } else {
                    mTickMark.draw(canvas);
                }
            }

            if (mLabels != null && mLabels.length > i) {
                float textXPos = -mPaint.measureText(mLabels[i]) / 2f;
                // Each label is centred on its step with its top at the thumb's lower edge; steps
                // past the end of the label array get none.
                canvas.drawText(mLabels[i], textXPos, thumbH + mTextAscent, mPaint);
            }

            canvas.translate(scale, 0);
        }

        // Undoes the translations made since the save above.
        canvas.restoreToCount(save);
    }

    // endregion
}
