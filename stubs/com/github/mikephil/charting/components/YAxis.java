// Stand-in for MPAndroidChart's components.YAxis (MPAndroidChart is not served): on a radar chart,
// the value range, its grid rings and their labels.
package com.github.mikephil.charting.components;

public class YAxis {
    private int mLabelCount = 6;
    private boolean mDrawLabels = true;
    private Float mMinimum;
    private Float mMaximum;
    private int mGridColor = 0xFF7A7A7A;
    private float mGridLineWidthDp = 1f;

    /** The rings are spread evenly over the range: count labels, so count - 1 steps. */
    public void setLabelCount(int count, boolean force) {
        mLabelCount = Math.max(2, count);
    }

    public void setDrawLabels(boolean enabled) {
        mDrawLabels = enabled;
    }

    public void setAxisMinimum(float min) {
        mMinimum = min;
    }

    public void setAxisMaximum(float max) {
        mMaximum = max;
    }

    public void setGridColor(int color) {
        mGridColor = color;
    }

    public void setGridLineWidth(float widthDp) {
        mGridLineWidthDp = widthDp;
    }

    public int getLabelCount() {
        return mLabelCount;
    }

    public boolean isDrawLabelsEnabled() {
        return mDrawLabels;
    }

    /** The set minimum, or else dataMin. */
    public float getAxisMinimum(float dataMin) {
        return mMinimum != null ? mMinimum : Math.min(0f, dataMin);
    }

    /** The set maximum, or else dataMax. */
    public float getAxisMaximum(float dataMax) {
        return mMaximum != null ? mMaximum : dataMax;
    }

    public int getGridColor() {
        return mGridColor;
    }

    public float getGridLineWidth() {
        return mGridLineWidthDp;
    }
}
