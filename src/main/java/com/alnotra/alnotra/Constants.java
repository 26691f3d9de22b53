package com.alnotra.alnotra;

/**
 * App-wide constants.
 */
public class Constants {

    /**
     * Delay in milliseconds before the teacher is told that the textbook is being changed, so that
     * the selection screen has been requested first.
     */
    public static final long tdelay = 500L;
}
