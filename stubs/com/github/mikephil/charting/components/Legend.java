// Stand-in for MPAndroidChart's components.Legend (MPAndroidChart is not served): whether a chart
// draws the key of its colours and labels under the chart.
package com.github.mikephil.charting.components;

public class Legend {
    private boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
