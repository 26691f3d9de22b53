// Stand-in for the Chivox AIEngine SDK's com.chivox.aiengine.EvalResultListener (Chivox is not
// served): the events of one evaluation, each with its record id.
package com.chivox.aiengine;

public interface EvalResultListener {
    void onVad(String recordId, EvalResult result);

    void onBinResult(String recordId, EvalResult result);

    void onSoundIntensity(String recordId, EvalResult result);

    void onEvalResult(String recordId, EvalResult result);

    void onError(String recordId, EvalResult result);

    void onOther(String recordId, EvalResult result);
}
