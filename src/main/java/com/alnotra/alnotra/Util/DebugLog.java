/*
 * Logging calls with the shapes of android.util.Log's v, d, i, w, e and wtf methods. Each discards
 * its arguments, so call sites compile and run but nothing reaches the system log.
 */
package com.alnotra.alnotra.Util;

/**
 * Logging wrapper whose methods do nothing and always return 0.
 */
public final class DebugLog {
    public static final String TAG = "alnotra";

    /**
     * Arguments are still evaluated by the caller before the call. A concatenated message, such as
     * the versionCode text in AppUtils, is built even though it is then dropped.
     */
    public static int v(final String msg) {
        return 0;
    }

    public static int v(final String tag, final String msg,
                        final Throwable tr) {
        return 0;
    }

    public static int v(final String tag, final String msg) {
        return 0;
    }

    public static int d(final String msg) {
        return 0;
    }

    public static int d(final String tag, final String msg,
                        final Throwable tr) {
        return 0;
    }

    public static int d(final String tag, final String msg) {
        return 0;
    }

    public static int i(final String msg) {
        return 0;
    }

    public static int i(final String tag, final String msg,
                        final Throwable tr) {
        return 0;
    }

    public static int i(final String tag, final String msg) {
        return 0;
    }

    public static int w(final String msg) {
        return 0;
    }

    public static int w(final String tag, final String msg,
                        final Throwable tr) {
        return 0;
    }

    public static int w(final String tag, final String msg) {
        return 0;
    }

    /**
     * Of the levels here, only w and wtf offer a tag-plus-Throwable form.
     */
    public static int w(final String tag, final Throwable tr) {
        return 0;
    }

    public static int e(final String msg) {
        return 0;
    }

    public static int e(final String tag, final String msg,
                        final Throwable tr) {
        return 0;
    }

    public static int e(final String tag, final String msg) {
        return 0;
    }

    public static int wtf(final String tag, final String msg) {
        return 0;
    }

    public static int wtf(final String tag, final String msg,
                          final Throwable tr) {
        return 0;
    }

    public static int wtf(final String tag, final Throwable tr) {
        return 0;
    }

}
