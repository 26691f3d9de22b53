package com.alnotra.alnotra.Util;

/**
 * Number helpers.
 */
public class NumberUtils {

    /**
     * The numeric form of TextUtils.parseSpeed in one fixed unit: a speed in bytes per second,
     * times 8 in bit mode, divided by unit. For example 2048 B/s with unit 1024 gives 2.0 (KB/s),
     * or 16.0 (Kb/s) in bit mode.
     */
    public static double parseSpeed(double speed, boolean isBiteCountType, int unit) {
        if (isBiteCountType) {
            speed *= 8d;
        }
        return speed / unit;
    }
}
