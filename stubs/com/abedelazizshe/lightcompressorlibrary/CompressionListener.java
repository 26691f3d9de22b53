// Stand-in for LightCompressor's CompressionListener (not served): the events of one compression.
package com.abedelazizshe.lightcompressorlibrary;

public interface CompressionListener {
    void onStart();

    void onSuccess();

    void onFailure(String failureMessage);

    /** percent from 0 to 100 */
    void onProgress(float percent);

    void onCancelled();
}
