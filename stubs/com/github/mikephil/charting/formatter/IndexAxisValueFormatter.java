// Stand-in for MPAndroidChart's formatter.IndexAxisValueFormatter (MPAndroidChart is not served):
// maps an index on an axis to one of the given labels.
package com.github.mikephil.charting.formatter;

public class IndexAxisValueFormatter {
    private final String[] mValues;

    public IndexAxisValueFormatter(String[] values) {
        mValues = values == null ? new String[0] : values;
    }

    public String getFormattedValue(float value) {
        int index = Math.round(value);
        return index >= 0 && index < mValues.length ? mValues[index] : "";
    }
}
