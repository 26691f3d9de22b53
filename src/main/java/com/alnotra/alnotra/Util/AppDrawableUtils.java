/*
 * Returns drawables tinted through DrawableCompat, which wraps a drawable so tinting also works on
 * older platform versions. getMultiTintDrawable applies a colour state list, so the tint follows
 * view states such as pressed or disabled. The getTintDrawable overloads apply a single colour
 * from a resource ID.
 */
package com.alnotra.alnotra.Util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.app.ActivityCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class AppDrawableUtils {
    public static Drawable getMultiTintDrawable(Context context, int drawableId, int colorId) {
        Drawable wrappedDrawable = DrawableCompat.wrap(
                ActivityCompat.getDrawable(context, drawableId));
        DrawableCompat.setTintList(wrappedDrawable,
                context.getResources().getColorStateList(colorId));
        return wrappedDrawable;
    }

    public static Drawable getTintDrawable(Context context, int drawableId, int colorId) {
        Drawable wrappedDrawable = DrawableCompat.wrap(
                ActivityCompat.getDrawable(context, drawableId));
        DrawableCompat.setTint(wrappedDrawable,
                context.getResources().getColor(colorId));
        return wrappedDrawable;
    }

    /**
     * Tints a drawable the caller already holds rather than loading one by resource ID.
     */
    public static Drawable getTintDrawable(Context context, Drawable drawable, int colorId) {
        Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(wrappedDrawable,
                context.getResources().getColor(colorId));
        return wrappedDrawable;
    }
}
