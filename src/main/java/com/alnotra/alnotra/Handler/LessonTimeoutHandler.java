package com.alnotra.alnotra.Handler;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.alnotra.alnotra.SingletonCommon;
import com.alnotra.alnotra.Util.DialogUtils;

/**
 * Runs one disconnection timeout at a time, named by its SingletonCommon.DISCONNECTION_PATTERN_*.
 * The student timeout (5) starts when the lesson socket fails to connect: a notice with a reconnect
 * button is shown, and unless the socket connects again in time the lesson ends with pattern 5.
 */
public class LessonTimeoutHandler extends LessonHandler {

    /**
     * How long the lesson socket may stay lost before the lesson ends as a student timeout.
     */
    private static final long STUDENT_TIMEOUT_MILLISECONDS = 60 * 1000L;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private int mCurrentPattern = SingletonCommon.DISCONNECTION_PATTERN_DEFAULT;

    private AlertDialog mNoticeDialog;

    private final Runnable mStudentTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            endTimeout(SingletonCommon.DISCONNECTION_PATTERN_STUDENT_TIMEOUT);
            SingletonCommon.clearConnection(SingletonCommon.DISCONNECTION_PATTERN_STUDENT_TIMEOUT);
        }
    };

    public LessonTimeoutHandler(Activity activity) {
        super(activity);
    }

    /**
     * Every failed reconnect attempt calls this again; a running student timeout is kept as it is.
     */
    public void startDCStudentTimeout(final Activity activity) {
        if (mCurrentPattern == SingletonCommon.DISCONNECTION_PATTERN_STUDENT_TIMEOUT) {
            return;
        }
        mCurrentPattern = SingletonCommon.DISCONNECTION_PATTERN_STUDENT_TIMEOUT;
        mHandler.postDelayed(mStudentTimeoutRunnable, STUDENT_TIMEOUT_MILLISECONDS);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The timeout may already have ended before this runs.
                if (activity == null || activity.isFinishing() || activity.isDestroyed()
                        || mCurrentPattern != SingletonCommon.DISCONNECTION_PATTERN_STUDENT_TIMEOUT) {
                    return;
                }
                mNoticeDialog = DialogUtils.showPattern5Notice(activity, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mNoticeDialog = null;
                        if (SingletonCommon.ioSocket != null) {
                            SingletonCommon.ioSocket.connect();
                        }
                    }
                });
            }
        });
    }

    /**
     * Ends the timeout only if it is the one running.
     */
    public void endTimeout(int pattern) {
        if (mCurrentPattern != pattern) {
            return;
        }
        mCurrentPattern = SingletonCommon.DISCONNECTION_PATTERN_DEFAULT;
        mHandler.removeCallbacks(mStudentTimeoutRunnable);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mNoticeDialog != null) {
                    mNoticeDialog.dismiss();
                    mNoticeDialog = null;
                }
            }
        });
    }

    public int getCurrentPattern() {
        return mCurrentPattern;
    }
}
