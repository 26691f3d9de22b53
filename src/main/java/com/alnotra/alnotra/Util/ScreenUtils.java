/*
 * Static helpers that read live screen metrics: tablet detection from the smallest width in dp, dp
 * and pixel conversion through display density, and display size, aspect ratio, status bar height
 * and action bar height. Nothing is cached, so every result follows rotation and configuration
 * changes.
 */
package com.alnotra.alnotra.Util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

/*
    화면의 width / height / ratio 등을 구한다
 */

public class ScreenUtils {

    public static final float SCREEN_RATIO_4_3 = 4f / 3f;
    public static final float SCREEN_RATIO_16_9 = 16f / 9f;


    /**
     * Smallest width does not change with rotation, so a device with at least 600 dp there counts
     * as a tablet in both orientations.
     */
    public static boolean isTablet(Context context) {
        int screenDpWidth = context.getResources().getConfiguration().smallestScreenWidthDp;
        return screenDpWidth >= 600;
    }

    /**
     * A tablet held in portrait returns false here.
     */
    public static boolean isTabletLayout(Context context) {
        return isTablet(context) && (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * The result is not rounded: at density 2.0, 16 dip gives 32.0 px, and pixelToDip divides by
     * the same scale.
     */
    public static float dipToPixel(Context context, int dip) {
        float scale = getDipScale(context);
        return dip * scale;
    }

    public static float pixelToDip(Context context, int pixel) {
        float scale = getDipScale(context);
        return pixel / scale;
    }

    public static float getDipScale(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static Point getScreenSize(Activity activity) {
        WindowManager w = activity.getWindowManager();
        Display d = w.getDefaultDisplay();
        Point size = new Point();

        d.getSize(size);
        return size;
    }

    public static float getScreenRatio(Activity activity) {
        Point size = ScreenUtils.getScreenSize(activity);
        // Height is divided by width, so 1080 x 1920 in portrait gives about 1.78, near
        // SCREEN_RATIO_16_9, while landscape gives a value below 1.
        float ratio = (float) size.y / size.x;

        return ratio;
    }

    public static int getScreenHeight(Activity activity) {
        WindowManager w = activity.getWindowManager();
        Display d = w.getDefaultDisplay();
        Point size = new Point();

        d.getSize(size);
        return size.y;
    }

    public static int getScreenWidth(Activity activity) {
        WindowManager w = activity.getWindowManager();
        Display d = w.getDefaultDisplay();
        Point size = new Point();

        d.getSize(size);
        return size.x;
    }

    public static int[] getAbsoluteViewPosition(Activity activity, View view) {
        int[] location = new int[2];

        view.getLocationInWindow(location);
        // Only y is shifted, so it is measured from below the status bar; x stays in window
        // coordinates.
        location[1] -= getStatusBarHeight(activity);

        return location;
    }

    /**
     * The top of the window's visible display frame is taken as the status bar height; with no
     * window or decor view the result is 0.
     */
    public static int getStatusBarHeight(Activity activity) {
        if(activity.getWindow() != null && activity.getWindow().getDecorView() != null) {
            Rect rectangle = new Rect();
            Window window = activity.getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            return rectangle.top;
        }

        return 0;
    }

    /**
     * The support action bar is used when present; with neither bar the result is 0.
     */
    public static int getActionBarHeight(AppCompatActivity activity) {

        if(activity.getActionBar() != null || activity.getSupportActionBar() != null) {
            if(activity.getSupportActionBar() != null)
            {
                DebugLog.d("test:: actionbar height = " + activity.getSupportActionBar().getHeight());
               return activity.getSupportActionBar().getHeight();
            }
            else
            {
                DebugLog.d("test:: actionbar height = " + activity.getActionBar().getHeight());
                return activity.getActionBar().getHeight();
            }
        }

        return 0;
    }
}
