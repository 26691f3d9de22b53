/*
 * Callback with a single argument-less run method.
 */
package com.alnotra.alnotra.curation.DataManager;

public interface TopStudyVideoCallback {
    void run();
}
