// Stand-in for the Chivox AIEngine SDK's com.chivox.aiengine.EvalResult (Chivox is not served): the
// JSON text of an engine event and, for a result, the recording it was made from.
package com.chivox.aiengine;

public class EvalResult {
    private final String mText;
    private final String mRecFilePath;

    EvalResult(String text, String recFilePath) {
        mText = text;
        mRecFilePath = recFilePath;
    }

    public String text() {
        return mText;
    }

    /** null when the recording was not saved. */
    public String recFilePath() {
        return mRecFilePath;
    }
}
