// Stand-in for MPAndroidChart's data.RadarData (MPAndroidChart is not served): the data set a
// radar chart draws.
package com.github.mikephil.charting.data;

public class RadarData {
    private final RadarDataSet mDataSet;

    public RadarData(RadarDataSet dataSet) {
        mDataSet = dataSet;
    }

    public RadarDataSet getDataSet() {
        return mDataSet;
    }
}
