/*
 * Tab layout whose tabs are displayed normally but cannot be tapped.
 */
package com.alnotra.alnotra.CustomView;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.google.android.material.tabs.TabLayout;

public class NoClickableTabLayout extends TabLayout {

    public NoClickableTabLayout(Context context) {
        super(context);
    }

    public NoClickableTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoClickableTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs after every layout, so tabs added later are disabled too. When the first child is a
        // LinearLayout, each of its children is disabled, and the tab layout's own state is left
        // untouched.
        if(this.getChildAt(0) instanceof LinearLayout) {
            LinearLayout ll = (LinearLayout) this.getChildAt(0);
            for (int i = 0; i < ll.getChildCount(); i++) {
                ll.getChildAt(i).setEnabled(false);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
