/*
 * Declares the error ids that NetworkHelper passes to NetworkCallback.error, each with an integer
 * index.
 */
package com.alnotra.alnotra.curation.Network;

public class NetworkErrorCuration {
    public enum Id {
        NETWORK_ERROR(0),
        JSON_EXCEPTION(1),
        TIME_OUT(2),
        URL_PARSE_ERROR(2);

        private final int mIndex;
        Id(int index) {
            mIndex = index;
        }
    }
}
