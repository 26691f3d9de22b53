// Stand-in for MPAndroidChart's animation.Easing (MPAndroidChart is not served): the easing the
// app animates its radar chart with.
package com.github.mikephil.charting.animation;

import android.animation.TimeInterpolator;

public final class Easing {
    public interface EasingFunction extends TimeInterpolator {
    }

    /** Cubic ease in for the first half, ease out for the second. */
    public static final EasingFunction EaseInOutCubic = new EasingFunction() {
        @Override
        public float getInterpolation(float t) {
            return t < 0.5f ? 4f * t * t * t : 1f - (float) Math.pow(2f - 2f * t, 3) / 2f;
        }
    };

    private Easing() {
    }
}
