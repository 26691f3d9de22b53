// Stand-in for MPAndroidChart's charts.PieChart (MPAndroidChart is not served). Draws the slices of
// its PieData in their colours, clockwise from the top, around a hole of the given size and colour,
// with the entry labels and values when asked. Only the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This stub takes no touch input: slices are not highlighted on tap and the pie never turns by
 * drag, both of which the library's PieChart does by default. It also draws no translucent ring
 * around the hole.
 */
public class PieChart extends Chart {
    private final RectF mOval = new RectF();
    private PieData mData;
    private float mHoleRadiusPercent = 50f;
    private int mHoleColor = Color.WHITE;
    private boolean mUsePercentValues;
    private int mEntryLabelColor = Color.WHITE;

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Hole radius in percent of the pie's radius. */
    public void setHoleRadius(float percent) {
        mHoleRadiusPercent = percent;
        invalidate();
    }

    public void setHoleColor(int color) {
        mHoleColor = color;
        invalidate();
    }

    /** Values are written as percentages of the total instead of as they are. */
    public void setUsePercentValues(boolean enabled) {
        mUsePercentValues = enabled;
        invalidate();
    }

    public void setEntryLabelColor(int color) {
        mEntryLabelColor = color;
        invalidate();
    }

    public void setData(PieData data) {
        mData = data;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null || mData.getDataSet() == null) {
            return;
        }
        PieDataSet set = mData.getDataSet();
        List<PieEntry> entries = set.getEntries();
        float total = 0f;
        for (PieEntry entry : entries) {
            total += Math.max(0f, entry.getValue());
        }

        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom() - legendHeight();
        float radius = Math.min(width, height) / 2f - dp(set.getSelectionShift());
        if (radius <= 0f) {
            return;
        }
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        float holeRadius = radius * mHoleRadiusPercent / 100f;

        List<Integer> colors = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        float angle = 270f;
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < entries.size(); i++) {
            PieEntry entry = entries.get(i);
            colors.add(set.getColor(i));
            labels.add(entry.getLabel());
            if (total <= 0f || entry.getValue() <= 0f) {
                continue;
            }
            float sweep = 360f * entry.getValue() / total;
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(set.getColor(i));
            canvas.drawArc(mOval, angle, sweep, true, mPaint);

            String text = entry.getLabel() == null ? "" : entry.getLabel();
            if (set.isDrawValuesEnabled()) {
                // The percent sign is added here. In the library, setUsePercentValues only scales
                // the values, and the sign comes from a PercentFormatter.
                String value = mUsePercentValues
                        ? String.format(Locale.US, "%.1f %%", 100f * entry.getValue() / total)
                        : String.format(Locale.US, "%.1f", entry.getValue());
                text = text.isEmpty() ? value : text + " " + value;
            }
            if (!text.isEmpty()) {
                double middle = Math.toRadians(angle + sweep / 2f);
                float textRadius = (radius + holeRadius) / 2f;
                // Label and value share one line in the entry label colour. The library puts the
                // value on its own line in the data set's value colour.
                mTextPaint.setColor(mEntryLabelColor);
                canvas.drawText(text, cx + (float) Math.cos(middle) * textRadius,
                        cy + (float) Math.sin(middle) * textRadius, mTextPaint);
            }
            angle += sweep;
        }
        if (holeRadius > 0f) {
            mPaint.setColor(mHoleColor);
            canvas.drawCircle(cx, cy, holeRadius, mPaint);
        }
        mTextPaint.setColor(Color.BLACK);
        drawDescription(canvas);
        drawLegend(canvas, colors, labels);
    }
}
