// Stand-in for MPAndroidChart's data.PieDataSet (MPAndroidChart is not served): the slices, their
// colours, whether their values are written on them, and the room kept around the pie.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class PieDataSet {
    private final List<PieEntry> mEntries;
    private final String mLabel;
    private int[] mColors = {0xFF8CEAFF};
    private boolean mDrawValues = true;
    private float mSelectionShiftDp = 18f;

    public PieDataSet(List<PieEntry> entries, String label) {
        mEntries = entries == null ? new ArrayList<PieEntry>() : entries;
        mLabel = label;
    }

    /** Slice i gets colour i, repeating when there are fewer colours than slices. */
    public void setColors(int... colors) {
        if (colors != null && colors.length > 0) {
            mColors = colors;
        }
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public void setSelectionShift(float shiftDp) {
        mSelectionShiftDp = shiftDp;
    }

    public List<PieEntry> getEntries() {
        return mEntries;
    }

    public String getLabel() {
        return mLabel;
    }

    public int getColor(int index) {
        return mColors[index % mColors.length];
    }

    public boolean isDrawValuesEnabled() {
        return mDrawValues;
    }

    public float getSelectionShift() {
        return mSelectionShiftDp;
    }
}
