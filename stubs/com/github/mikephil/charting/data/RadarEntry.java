// Stand-in for MPAndroidChart's data.RadarEntry (MPAndroidChart is not served): the value on one
// spoke. The caller's data object goes with it but is not drawn.
package com.github.mikephil.charting.data;

public class RadarEntry {
    private final float mValue;

    public RadarEntry(float value, Object data) {
        mValue = value;
    }

    public float getValue() {
        return mValue;
    }
}
