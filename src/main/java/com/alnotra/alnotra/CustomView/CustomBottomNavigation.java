/*
 * Bottom navigation view that patches saved state before handing it to the library's restore,
 * making sure a notifications list exists in it.
 */
package com.alnotra.alnotra.CustomView;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.notification.AHNotification;

import java.util.ArrayList;

public class CustomBottomNavigation extends AHBottomNavigation {

    public CustomBottomNavigation(Context context) {
        super(context);
    }

    public CustomBottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomBottomNavigation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            ArrayList<AHNotification> notifications = bundle.getParcelableArrayList("notifications");
            // When the saved bundle has no list under this key, a list of five empty notifications
            // is stored in its place, so the superclass restore gets a list instead of null.
            // States that are not a Bundle pass through unchanged.
            if (notifications == null) {
                notifications = new ArrayList<>(AHNotification.generateEmptyList(5));
                bundle.putParcelableArrayList("notifications", notifications);
            }
            state = bundle;
        }

        super.onRestoreInstanceState(state);
    }
}
