// Stand-in for MPAndroidChart's components.XAxis (MPAndroidChart is not served): on a radar chart,
// the labels of the spokes.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

public class XAxis {
    private IndexAxisValueFormatter mFormatter;

    public void setValueFormatter(IndexAxisValueFormatter formatter) {
        mFormatter = formatter;
    }

    /** The label of spoke index, "" without a formatter. */
    public String getLabel(int index) {
        return mFormatter == null ? "" : mFormatter.getFormattedValue(index);
    }
}
