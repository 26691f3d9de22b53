package com.alnotra.alnotra.Handler;

import android.media.MediaRecorder;

/**
 * Microphone level meter for the environment check. The microphone is recorded to nowhere and
 * only the recorder's peak amplitude is read.
 */
public class SoundMeterHandler {

    /**
     * MediaRecorder.getMaxAmplitude() gives 0 up to this value.
     */
    private static final int HIGHEST_AMPLITUDE = 32767;

    private MediaRecorder mRecorder;

    /**
     * Does nothing while already recording. Without the microphone (or its permission) the
     * amplitude stays 0.
     */
    public void start() {
        if (mRecorder != null) {
            return;
        }
        mRecorder = new MediaRecorder();
        try {
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile("/dev/null");
            mRecorder.prepare();
            mRecorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            mRecorder.release();
            mRecorder = null;
        }
    }

    public void stop() {
        if (mRecorder == null) {
            return;
        }
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // Thrown when nothing was recorded yet.
            e.printStackTrace();
        }
        mRecorder.release();
        mRecorder = null;
    }

    /**
     * The peak amplitude since the last call.
     */
    public double getAmplitude() {
        return mRecorder != null ? mRecorder.getMaxAmplitude() : 0;
    }

    public int highestAmplitudeOutput() {
        return HIGHEST_AMPLITUDE;
    }
}
