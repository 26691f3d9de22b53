// Stand-in for the BottomBar library's BottomBarTab (com.roughike:bottom-bar is not served): one tab,
// its icon over its title, tinted active or inactive, with a round count badge in its corner. The
// badge is the private field `badge`, which the app reads by reflection. Only the members the app
// calls.
package com.roughike.bottombar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BottomBarTab extends FrameLayout {
    private final ImageView mIcon;
    private final TextView mTitle;
    private TextView badge;

    BottomBarTab(Context context, Drawable icon, CharSequence title) {
        super(context);
        int padding = Math.round(6 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        mIcon = new ImageView(context);
        mIcon.setImageDrawable(icon);
        mTitle = new TextView(context);
        mTitle.setText(title);
        mTitle.setTextSize(12);
        column.addView(mIcon);
        column.addView(mTitle);
        addView(column, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    void setActive(boolean active, int color) {
        setSelected(active);
        mIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        mTitle.setTextColor(color);
    }

    /** Shows count in the badge; 0 or less removes it. */
    public void setBadgeCount(int count) {
        if (count <= 0) {
            removeBadge();
            return;
        }
        if (badge == null) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(Color.RED);
            badge = new TextView(getContext());
            badge.setBackground(circle);
            badge.setTextColor(Color.WHITE);
            badge.setTextSize(10);
            badge.setGravity(Gravity.CENTER);
            int size = Math.round(18 * getResources().getDisplayMetrics().density);
            addView(badge, new LayoutParams(size, size, Gravity.TOP | Gravity.END));
        }
        badge.setText(String.valueOf(count));
    }

    public void removeBadge() {
        if (badge != null) {
            removeView(badge);
            badge = null;
        }
    }
}
