package com.alnotra.alnotra.Handler;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.alnotra.alnotra.SingletonCommon;
import com.alnotra.alnotra.Util.DialogUtils;

/**
 * Video side of a lesson. SingletonCommon holds the peer and its streams and changes the static
 * on/off flags below; this handler shows each change on the lesson screen: the connecting view,
 * the reconnect button and its progress dialog, the bottom menu switches, the teacher icon while
 * the teacher's video is off, and the lesson-finished dialog.
 */
public class LessonVideoHandler extends LessonHandler {

    /**
     * How long the progress dialog of a lesson start may stay up. goToLessonActivity closes it
     * when the lesson screen opens.
     */
    private static final int DIALOG_TIMEOUT_MILLISECONDS = 60000;

    /**
     * One of SingletonCommon.DISCONNECTION_PATTERN_*, set when the lesson ends. It picks the text
     * of the lesson-finished dialog, and 6, 7 and 8 skip the review afterwards.
     */
    public static int disconnectionPattern = SingletonCommon.DISCONNECTION_PATTERN_DEFAULT;

    /**
     * True while LessonActivity shows the reconnect progress dialog. resetPeer does nothing then.
     */
    public static boolean isReconnecting = false;

    // The four flags are named as in connectConfig, from the teacher's side: "own" audio is the
    // teacher's sound played here and "own" video the student's camera.
    /** The teacher's audio is played (teacher sound switch). */
    public static boolean ownAudio;
    /** The student's camera is sent (student video switch). */
    public static boolean ownVideo;
    /** The student's microphone is on (student sound switch). */
    public static boolean otherAudio;
    /** The teacher's video is shown (teacher video switch). */
    public static boolean otherVideo;

    /**
     * Cleared when a changeVolume command comes from the teacher.
     */
    public static boolean toggleListener;

    private UpdateMenuViewInterface mUpdateMenuViewInterface;

    private AlertDialog mLessonFinishedDialog;

    /**
     * True from showETReconnecting until startLocal. The connecting view and the teacher icon
     * share one overlay, so the icon is left alone meanwhile.
     */
    private boolean mIsConnecting = false;

    public LessonVideoHandler(Activity activity) {
        super(activity);
    }

    public void setUpdateMenuViewInterface(UpdateMenuViewInterface updateMenuViewInterface) {
        mUpdateMenuViewInterface = updateMenuViewInterface;
    }

    /**
     * If the lesson start dialog is still up after DIALOG_TIMEOUT_MILLISECONDS, the lesson screen
     * never opened: the dialog is closed and a network error shown on the activity given to the
     * constructor.
     */
    public void dialogTimeout(final Dialog dialog) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    DialogUtils.showNetworkErrorDialog(mActivity);
                }
            }
        }, DIALOG_TIMEOUT_MILLISECONDS);
    }

    /**
     * The connection is being rebuilt or closed: the reconnect button is disabled and the
     * progress dialog shown. The dialog belongs to the registered lesson screen, whatever context
     * the caller holds.
     */
    public void disableReconnect(Context context) {
        if (mUpdateActivityInterface != null) {
            mUpdateActivityInterface.setReconnectEnabled(false);
        }
    }

    public void enableReconnect() {
        if (mUpdateActivityInterface != null) {
            mUpdateActivityInterface.setReconnectEnabled(true);
        }
    }

    /**
     * Closes the reconnect progress dialog and any lesson-finished dialog.
     */
    public void dismissDialog() {
        if (mUpdateActivityInterface != null) {
            mUpdateActivityInterface.dismissDialog();
        }
        if (mLessonFinishedDialog != null) {
            mLessonFinishedDialog.dismiss();
            mLessonFinishedDialog = null;
        }
    }

    /**
     * The peer is being built again: the connecting view covers the video until startLocal.
     */
    public void showETReconnecting() {
        mIsConnecting = true;
        if (mUpdateActivityInterface != null) {
            mUpdateActivityInterface.setShowConnectingView(true);
        }
    }

    /**
     * The teacher's stream has arrived: the screen shows the local stream and closes the
     * connecting view.
     */
    public void startLocal() {
        mIsConnecting = false;
        if (mUpdateActivityInterface != null) {
            mUpdateActivityInterface.startLocalStream();
        }
    }

    /**
     * Shows the dialog for disconnectionPattern. Its button calls SingletonCommon.finishLesson,
     * which is called at once when there is no live activity to show it on.
     */
    public void showLessonFinished(final Activity activity) {
        if (activity == null) {
            SingletonCommon.finishLesson();
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing() || activity.isDestroyed()) {
                    SingletonCommon.finishLesson();
                    return;
                }
                if (mLessonFinishedDialog != null) {
                    mLessonFinishedDialog.dismiss();
                }
                mLessonFinishedDialog = DialogUtils.showLessonFinishedDialog(activity, disconnectionPattern);
            }
        });
    }

    public void setTeacherAudioEnabled(boolean enabled) {
        if (mUpdateMenuViewInterface != null) {
            mUpdateMenuViewInterface.setTeacherAudioEnabled(enabled);
        }
    }

    /**
     * Besides the switch, the teacher icon covers the video while it is off, once connected.
     */
    public void setTeacherVideoEnabled(boolean enabled) {
        if (mUpdateMenuViewInterface != null) {
            mUpdateMenuViewInterface.setTeacherVideoEnabled(enabled);
        }
        if (mUpdateActivityInterface != null && !mIsConnecting) {
            mUpdateActivityInterface.setShowTeacherIconView(!enabled);
        }
    }

    public void setStudentAudioEnabled(boolean enabled) {
        if (mUpdateMenuViewInterface != null) {
            mUpdateMenuViewInterface.setStudentAudioEnabled(enabled);
        }
    }

    public void setStudentVideoEnabled(boolean enabled) {
        if (mUpdateMenuViewInterface != null) {
            mUpdateMenuViewInterface.setStudentVideoEnabled(enabled);
        }
    }

    /**
     * The lesson screen's bottom menu switches, kept in step with the flags above.
     */
    public interface UpdateMenuViewInterface {

        void setTeacherVideoEnabled(boolean enabled);

        void setTeacherAudioEnabled(boolean enabled);

        void setStudentVideoEnabled(boolean enabled);

        void setStudentAudioEnabled(boolean enabled);
    }
}
