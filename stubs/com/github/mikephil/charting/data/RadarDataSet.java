// Stand-in for MPAndroidChart's data.RadarDataSet (MPAndroidChart is not served): the values on the
// spokes and how their outline is drawn.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class RadarDataSet {
    private final List<RadarEntry> mEntries;
    private final String mLabel;
    private int mColor = 0xFF8CEAFF;
    private int mFillColor = 0xFF8CEAFF;
    private boolean mDrawFilled;
    private boolean mDrawValues = true;

    public RadarDataSet(List<RadarEntry> entries, String label) {
        mEntries = entries == null ? new ArrayList<RadarEntry>() : entries;
        mLabel = label;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void setFillColor(int color) {
        mFillColor = color;
    }

    public void setDrawFilled(boolean filled) {
        mDrawFilled = filled;
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public List<RadarEntry> getEntries() {
        return mEntries;
    }

    public String getLabel() {
        return mLabel;
    }

    public int getColor() {
        return mColor;
    }

    public int getFillColor() {
        return mFillColor;
    }

    public boolean isDrawFilledEnabled() {
        return mDrawFilled;
    }

    public boolean isDrawValuesEnabled() {
        return mDrawValues;
    }
}
