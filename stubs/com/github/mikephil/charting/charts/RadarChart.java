// Stand-in for MPAndroidChart's charts.RadarChart (MPAndroidChart is not served). Draws one spoke
// per entry, starting at the top, the grid rings of the y axis range, the spoke labels from the x
// axis formatter and the data outline (filled when asked), grown from the centre by animateY.
// Only the members the app calls.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.data.RadarEntry;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * This stub takes no touch input, so unlike the library's RadarChart it neither rotates by drag
 * nor highlights a value on tap.
 */
public class RadarChart extends Chart {
    private final XAxis mXAxis = new XAxis();
    private final YAxis mYAxis = new YAxis();
    private final Path mPath = new Path();
    private RadarData mData;
    private float mPhaseY = 1f;

    public RadarChart(Context context) {
        this(context, null);
    }

    public RadarChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RadarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** This chart never turns by touch, so there is nothing to switch. */
    public void setRotationEnabled(boolean enabled) {
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getYAxis() {
        return mYAxis;
    }

    public void setData(RadarData data) {
        mData = data;
        invalidate();
    }

    /** Grows the values from the centre to their place over durationMillis. */
    public void animateY(int durationMillis, Easing.EasingFunction easing) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.setInterpolator(easing);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPhaseY = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null || mData.getDataSet() == null || mData.getDataSet().getEntries().isEmpty()) {
            return;
        }
        RadarDataSet set = mData.getDataSet();
        List<RadarEntry> entries = set.getEntries();
        int count = entries.size();
        float dataMax = 0f;
        float dataMin = 0f;
        for (RadarEntry entry : entries) {
            dataMax = Math.max(dataMax, entry.getValue());
            dataMin = Math.min(dataMin, entry.getValue());
        }
        float min = mYAxis.getAxisMinimum(dataMin);
        float max = mYAxis.getAxisMaximum(dataMax);
        float range = max - min <= 0f ? 1f : max - min;

        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom() - legendHeight();
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        // room for the spoke labels outside the web
        float radius = Math.min(width, height) / 2f - mTextPaint.getTextSize() * 2f;
        if (radius <= 0f) {
            return;
        }

        // the web: spokes and one ring per y axis label
        mPaint.setStyle(Paint.Style.STROKE);
        // The web takes the y axis grid colour and width here. The library's RadarChart styles it
        // through its own web settings, such as setWebColor and setWebLineWidth.
        mPaint.setColor(mYAxis.getGridColor());
        mPaint.setStrokeWidth(dp(mYAxis.getGridLineWidth()));
        // Rings always sit at even steps of the range, whatever force was passed to setLabelCount.
        // When not forced, the library rounds the step, which can change both the ring count and
        // the ring labels.
        int rings = mYAxis.getLabelCount() - 1;
        for (int i = 0; i < count; i++) {
            canvas.drawLine(cx, cy, x(cx, radius, i, count), y(cy, radius, i, count), mPaint);
        }
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        for (int ring = 1; ring <= rings; ring++) {
            float r = radius * ring / rings;
            polygon(cx, cy, r, count, null, 0f, 0f);
            canvas.drawPath(mPath, mPaint);
            if (mYAxis.isDrawLabelsEnabled()) {
                float value = min + range * ring / rings;
                canvas.drawText(String.format(Locale.US, "%.0f", value), cx + dp(2), cy - r, mTextPaint);
            }
        }

        // spoke labels
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        float labelRadius = radius + mTextPaint.getTextSize();
        for (int i = 0; i < count; i++) {
            // Without a formatter the stub writes an empty label. The library falls back to a
            // default formatter that writes the spoke's index.
            canvas.drawText(mXAxis.getLabel(i), x(cx, labelRadius, i, count),
                    y(cy, labelRadius, i, count) + mTextPaint.getTextSize() / 3f, mTextPaint);
        }

        // the data
        polygon(cx, cy, radius * mPhaseY, count, entries, min, range);
        if (set.isDrawFilledEnabled()) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(set.getFillColor());
            canvas.drawPath(mPath, mPaint);
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(set.getColor());
        mPaint.setStrokeWidth(dp(1.5f));
        canvas.drawPath(mPath, mPaint);
        if (set.isDrawValuesEnabled()) {
            for (int i = 0; i < count; i++) {
                float r = radius * mPhaseY * (entries.get(i).getValue() - min) / range;
                canvas.drawText(String.format(Locale.US, "%.1f", entries.get(i).getValue()),
                        x(cx, r, i, count), y(cy, r, i, count) - dp(4), mTextPaint);
            }
        }
        drawDescription(canvas);
        drawLegend(canvas, Collections.singletonList(set.getColor()), Collections.singletonList(set.getLabel()));
    }

    /** mPath through the spokes at radius (times each entry's share of the range, if given). */
    private void polygon(float cx, float cy, float radius, int count, List<RadarEntry> entries, float min, float range) {
        mPath.reset();
        for (int i = 0; i < count; i++) {
            float r = entries == null ? radius : radius * (entries.get(i).getValue() - min) / range;
            if (i == 0) {
                mPath.moveTo(x(cx, r, i, count), y(cy, r, i, count));
            } else {
                mPath.lineTo(x(cx, r, i, count), y(cy, r, i, count));
            }
        }
        mPath.close();
    }

    private static double angle(int index, int count) {
        return Math.toRadians(-90.0 + 360.0 * index / count);
    }

    private static float x(float cx, float radius, int index, int count) {
        return cx + (float) Math.cos(angle(index, count)) * radius;
    }

    private static float y(float cy, float radius, int index, int count) {
        return cy + (float) Math.sin(angle(index, count)) * radius;
    }
}
