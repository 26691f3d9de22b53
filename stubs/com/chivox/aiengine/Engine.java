// Stand-in for the Chivox AIEngine SDK's com.chivox.aiengine.Engine (the speech-scoring service;
// Chivox is not served). A plain stand-in: start() records with the InnerRecorder on a background
// thread, reporting the loudness while it records; stop() (or the recorder's time limit) ends the
// recording, which is saved and scored by Scoring from what was recorded, and the result arrives in
// onEvalResult. Callbacks run on the main thread. Only the members the app calls.
package com.chivox.aiengine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Engine {
    static final int ERR_PARAM = 10001;
    static final int ERR_STATE = 10002;
    static final int ERR_RECORD = 10003;

    private static final int INTENSITY = 0;
    private static final int RESULT = 1;
    private static final int ERROR = 2;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Evaluation mEvaluation;
    private boolean mDestroyed;

    public interface CreateCallback {
        void onSuccess(Engine engine);

        void onFail(RetValue retValue);
    }

    private Engine() {
    }

    /** Creates an engine for a config with an appKey and a secretKey. */
    public static void create(Context context, JSONObject config, final CreateCallback callback) {
        final String missing = config == null ? "config"
                : config.optString("appKey").isEmpty() ? "appKey"
                : config.optString("secretKey").isEmpty() ? "secretKey" : null;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (missing != null) {
                    callback.onFail(new RetValue(ERR_PARAM, "engine config without " + missing));
                } else {
                    callback.onSuccess(new Engine());
                }
            }
        });
    }

    /**
     * Starts recording and evaluating param's "request" (coreType, refText). A failure is returned
     * (and written to error) and no callback follows.
     */
    public synchronized RetValue start(Context context, AudioSrc audioSrc, StringBuilder error, JSONObject param,
            EvalResultListener listener) {
        JSONObject request = param == null ? null : param.optJSONObject("request");
        String problem = null;
        int errId = ERR_PARAM;
        if (mDestroyed || mEvaluation != null) {
            problem = mDestroyed ? "engine destroyed" : "an evaluation is running";
            errId = ERR_STATE;
        } else if (!(audioSrc instanceof AudioSrc.InnerRecorder)) {
            problem = "no recorder";
        } else if (((AudioSrc.InnerRecorder) audioSrc).recordParam.sampleBytes != 2) {
            problem = "only 16-bit samples are recorded";
        } else if (request == null || !Scoring.supports(request.optString("coreType"))) {
            problem = "unsupported request";
        } else if (request.opt("refText") == null) {
            problem = "request without refText";
        }
        if (problem != null) {
            error.append(problem);
            return new RetValue(errId, problem);
        }
        ((AudioSrc.InnerRecorder) audioSrc).mStopped = false;
        mEvaluation = new Evaluation((AudioSrc.InnerRecorder) audioSrc, request,
                param.optInt("soundIntensityEnable") == 1, listener);
        new Thread(mEvaluation, "Engine-" + mEvaluation.mRecordId).start();
        return new RetValue(0, "");
    }

    /** Ends the recording; the result follows. */
    public synchronized void stop() {
        if (mEvaluation != null) {
            mEvaluation.mRecorder.stop();
        }
    }

    /** Ends the recording with no result. */
    public synchronized void cancel() {
        if (mEvaluation != null) {
            mEvaluation.mCancelled = true;
            mEvaluation.mRecorder.stop();
            mEvaluation = null;
        }
    }

    public synchronized void destroy() {
        cancel();
        mDestroyed = true;
    }

    private synchronized boolean finish(Evaluation evaluation) {
        if (mEvaluation != evaluation) {
            return false;
        }
        mEvaluation = null;
        return true;
    }

    private class Evaluation implements Runnable {
        final String mRecordId = UUID.randomUUID().toString();
        final AudioSrc.InnerRecorder mRecorder;
        final JSONObject mRequest;
        final boolean mReportIntensity;
        final EvalResultListener mListener;
        volatile boolean mCancelled;

        Evaluation(AudioSrc.InnerRecorder recorder, JSONObject request, boolean reportIntensity,
                EvalResultListener listener) {
            mRecorder = recorder;
            mRequest = request;
            mReportIntensity = reportIntensity;
            mListener = listener;
        }

        @Override
        public void run() {
            short[] samples = mRecorder.record(new AudioSrc.InnerRecorder.Sink() {
                @Override
                public void onSamples(short[] samples, int offset, int count) {
                    if (mReportIntensity && !mCancelled) {
                        post(INTENSITY, "{\"sound_intensity\":" + Scoring.intensity(samples, offset, count) + "}", null);
                    }
                }
            });
            if (mCancelled) {
                return;
            }
            if (samples == null) {
                post(ERROR, "{\"errId\":" + ERR_RECORD + ",\"error\":\"the microphone could not be opened\"}", null);
                return;
            }
            String path = mRecorder.save(samples);
            try {
                JSONObject result = new JSONObject();
                result.put("recordId", mRecordId);
                result.put("refText", mRequest.opt("refText"));
                result.put("result", Scoring.score(samples, mRecorder.recordParam.sampleRate,
                        mRequest.optString("coreType"), mRequest.opt("refText")));
                post(RESULT, result.toString(), path);
            } catch (JSONException e) {
                post(ERROR, "{\"errId\":" + ERR_PARAM + ",\"error\":\"" + e.getMessage() + "\"}", null);
            }
        }

        /** Delivers an intensity, or the one result or error that ends the evaluation. */
        private void post(final int kind, final String text, final String path) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    if (mCancelled || (kind != INTENSITY && !finish(Evaluation.this))) {
                        return;
                    }
                    EvalResult result = new EvalResult(text, path);
                    if (kind == INTENSITY) {
                        mListener.onSoundIntensity(mRecordId, result);
                    } else if (kind == ERROR) {
                        mListener.onError(mRecordId, result);
                    } else {
                        mListener.onEvalResult(mRecordId, result);
                    }
                }
            });
        }
    }
}
