// Stand-in for MPAndroidChart's data.PieData (MPAndroidChart is not served): the data set a pie
// chart draws.
package com.github.mikephil.charting.data;

public class PieData {
    private final PieDataSet mDataSet;

    public PieData(PieDataSet dataSet) {
        mDataSet = dataSet;
    }

    public PieDataSet getDataSet() {
        return mDataSet;
    }
}
