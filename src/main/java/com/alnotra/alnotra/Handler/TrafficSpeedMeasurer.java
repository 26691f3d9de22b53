/*
 * Samples the TrafficStats counters on the main thread in a loop that reposts itself.
 * startMeasuring takes a baseline of bytes and time, each run of the runnable turns the difference
 * from the previous sample into rates, then makes the current sample the new baseline.
 * stopMeasuring ends the loop.
 */
package com.alnotra.alnotra.Handler;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Measures the device's up and down traffic from the TrafficStats byte counters. Every frequency
 * time it reports the bytes per second since the previous sample to its listeners.
 */
public class TrafficSpeedMeasurer {

    public enum TrafficType {
        ALL,
        MOBILE
    }

    public interface ITrafficSpeedListener {
        /** Both speeds are in bytes per second. */
        void onTrafficSpeedMeasured(double upStream, double downStream);
    }

    private final TrafficType mTrafficType;
    /**
     * Listeners may register or be removed during a report; the loop iterates over a snapshot, so
     * this does not disturb it.
     */
    private final List<ITrafficSpeedListener> mListeners = new CopyOnWriteArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private long mFrequencyTime = 1000L;
    private long mLastTxBytes;
    private long mLastRxBytes;
    private long mLastTime;

    private final Runnable mMeasureRunnable = new Runnable() {
        @Override
        public void run() {
            long txBytes = getTxBytes();
            long rxBytes = getRxBytes();
            long time = SystemClock.elapsedRealtime();
            // For example, 1500 ms since the last sample and 3000 more bytes sent give 3000 / 1.5
            // = 2000 bytes per second.
            double seconds = (time - mLastTime) / 1000d;
            // No report is made when no time has passed, which avoids a division by zero; the
            // baseline is still updated.
            if (seconds > 0) {
                for (ITrafficSpeedListener listener : mListeners) {
                    listener.onTrafficSpeedMeasured((txBytes - mLastTxBytes) / seconds, (rxBytes - mLastRxBytes) / seconds);
                }
            }
            mLastTxBytes = txBytes;
            mLastRxBytes = rxBytes;
            mLastTime = time;
            // A changed frequency takes effect from this post onward.
            mHandler.postDelayed(this, mFrequencyTime);
        }
    };

    public TrafficSpeedMeasurer(TrafficType trafficType) {
        mTrafficType = trafficType;
    }

    /**
     * Milliseconds between samples.
     */
    public void setFrequencyTime(long frequencyTime) {
        mFrequencyTime = frequencyTime;
    }

    public void registerListener(ITrafficSpeedListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(ITrafficSpeedListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Takes the counters as the baseline; the first report follows one frequency time later.
     */
    public void startMeasuring() {
        // Removing the runnable first keeps a repeated start from running two sampling loops at
        // once.
        mHandler.removeCallbacks(mMeasureRunnable);
        mLastTxBytes = getTxBytes();
        mLastRxBytes = getRxBytes();
        mLastTime = SystemClock.elapsedRealtime();
        mHandler.postDelayed(mMeasureRunnable, mFrequencyTime);
    }

    public void stopMeasuring() {
        mHandler.removeCallbacks(mMeasureRunnable);
    }

    private long getTxBytes() {
        // MOBILE counts only traffic over mobile networks.
        return mTrafficType == TrafficType.ALL ? TrafficStats.getTotalTxBytes() : TrafficStats.getMobileTxBytes();
    }

    private long getRxBytes() {
        return mTrafficType == TrafficType.ALL ? TrafficStats.getTotalRxBytes() : TrafficStats.getMobileRxBytes();
    }
}
