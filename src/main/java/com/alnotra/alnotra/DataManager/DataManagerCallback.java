/*
 * Reports the end of a data load: success, or an error code with details.
 */
package com.alnotra.alnotra.DataManager;

public interface DataManagerCallback {

    void finish();

    void error(String error, String errorInfo);
}
