// Stand-in for MPAndroidChart's components.Description (MPAndroidChart is not served): the text a
// chart draws in its lower right corner.
package com.github.mikephil.charting.components;

public class Description {
    private String mText = "";
    private boolean mEnabled = true;

    public void setText(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
