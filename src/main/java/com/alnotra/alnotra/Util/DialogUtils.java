/*
 * Builds and shows the app's dialogs. These are a spinner progress dialog that can close itself
 * after a timeout, a network error alert limited to one at a time, and the lesson exit, finish,
 * timeout, plan-change and teacher-disconnect alerts. The full createProgressDialog overload
 * resolves the timeout and posts a timer whose cancel() fires the given listener; the network
 * overload uses that listener to show the network error alert. Lesson dialogs route their button
 * presses to the shared SingletonCommon instance.
 */
package com.alnotra.alnotra.Util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alnotra.alnotra.Dialog.ProgressDialog;
import com.alnotra.alnotra.Dialog.RequireChangePlanDialogFragment;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.SingletonCommon;
import com.wang.avi.AVLoadingIndicatorView;

public class DialogUtils {

    // 進行中ダイアログの表示時間（指定のミリ秒を過ぎると自動的にダイアログを閉じる）
    public static final int PROGRESS_TIMEOUT__MILLISECONDS = 30000;
    // 進行中ダイアログの表示時間（デフォルトのミリ秒を過ぎると自動的にダイアログを閉じる）
    public static final int PROGRESS_TIMEOUT_DEFAULT = 0;
    /**
     * Passing -1 skips the auto-close timer, so the dialog stays until code dismisses it.
     */
    public static final int PROGRESS_TIMEOUT_NONE = -1;

    /**
     * The network error alert shown most recently. It is static so that repeated failures show one
     * alert at a time, and it is null until the first alert.
     */
    private static Dialog sErrorDialog;

    /**
     * Uses the 30000 ms default. On timeout the listener shows the network error alert, unless the
     * activity is finishing or destroyed by then.
     */
    public static Dialog createProgressDialog(final Activity activity, NetworkHelper network) {
        return createProgressDialog(activity, PROGRESS_TIMEOUT_DEFAULT, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if(activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                    DialogUtils.showNetworkErrorDialog(activity);
                }
            }
        });
    }

    /**
     * Resolves the timeout first: 0 becomes 30000, -1 disables the timer, and any other value such
     * as 5000 is used as given. The timer only cancels a dialog that is still showing, and
     * cancel(), unlike dismiss(), invokes cancelCallback.
     */
    public static Dialog createProgressDialog(final Activity activity, final int timeoutMilliSeconds, final DialogInterface.OnCancelListener cancelCallback) {
        final int milliSecond;
        if (timeoutMilliSeconds == PROGRESS_TIMEOUT_DEFAULT) {
            milliSecond = PROGRESS_TIMEOUT__MILLISECONDS;
        } else {
            milliSecond = timeoutMilliSeconds;
        }

        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_progress);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // Back press and outside touch cannot close it, so the timer's cancel() is the only path
        // here that reaches cancelCallback.
        dialog.setCancelable(false);

        if (milliSecond != PROGRESS_TIMEOUT_NONE) {
            // Handler() binds to the calling thread's Looper, so the caller needs one. The
            // isFinishing check keeps a closing activity's dialog from being touched.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (activity.isFinishing()) {
                        Log.d("[destroy here]","activity destroyed");
                        return;
                    }
                    if (dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
            }, milliSecond);
        }

        // May be null, as in the shorter overloads; a timeout then closes the dialog with no
        // further action.
        dialog.setOnCancelListener(cancelCallback);
        // Receives the resolved value, for example 30000 for the default or -1 for none, not the
        // raw argument.
        dialog.setTimeOutHandler(milliSecond);

        // This lookup only works after setContentView above has inflated R.layout.dialog_progress.
        AVLoadingIndicatorView loading = dialog.findViewById(R.id.avi);
        loading.show();

        return dialog;
    }

    public static Dialog createProgressDialog(final Activity activity) {
        return createProgressDialog(activity, PROGRESS_TIMEOUT_NONE, null);
    }

    /**
     * A timeout of 0 still means the 30000 ms default here, not an immediate close.
     */
    public static Dialog createProgressDialog(final Activity activity, final int timeoutMilliSeconds) {
        return createProgressDialog(activity, timeoutMilliSeconds, null);
    }

    /**
     * Only the positive button acts, calling studentOthers on the shared SingletonCommon; cancel
     * just closes the dialog.
     */
    public static AlertDialog showExitDialog(Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_lesson_exit_title)
                .setMessage(R.string.dialog_lesson_exit_message)
                .setPositiveButton(R.string.dialog_lesson_exit_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                singletonCommon.studentOthers();
                            }
                        })
                .setNegativeButton(R.string.common_cancel, null)
                .show();
    }

    /**
     * Fetched once during class initialization, which completes before any static method here
     * runs, so the listeners above can read it.
     */
    static SingletonCommon singletonCommon = SingletonCommon.getInstance();

    public static void showNetworkErrorDialog(Activity activity) {
        showNetworkErrorDialog(activity, null);
    }

    public static void showNetworkErrorDialog(final Activity activity, final DialogInterface.OnClickListener listener) {
        // Returns silently for a null or finishing activity, so callers need no guard of their
        // own.
        if (activity == null || activity.isFinishing()) return;
        // Checked on the caller's thread and again inside the runnable. Two quick calls from a
        // background thread can both pass here, but the second runnable finds the first alert
        // showing and returns.
        if (sErrorDialog == null || !sErrorDialog.isShowing()) {
            sErrorDialog = null;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    if (sErrorDialog != null && sErrorDialog.isShowing()) return;
                    sErrorDialog = new AlertDialog.Builder(activity)
                            .setTitle(R.string.common_error)
                            .setMessage(R.string.dialog_network_error_message)
                            .setPositiveButton(R.string.common_ok, listener)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    if (listener != null) {
                                        listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                                    }
                                }
                            })
                            .show();
                }
            });
        }
    }

    /**
     * Both buttons report to one listener, which tells them apart by which: BUTTON_POSITIVE for
     * yes and BUTTON_NEGATIVE for no.
     */
    @Deprecated
    public static void twoButtonDialog(Activity activity, String title, String message, String yes, String no,
                                       DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(yes, listener)
                .setNegativeButton(no, listener)
                .show();
    }

    /**
     * Maps a pattern code to its texts. Codes 1, 2 and 6 give the button the exit label, 3 and 8
     * share the teacher timeout texts, and an unlisted code such as 4 gets the unknown-pattern
     * texts. The alert cannot be cancelled, so its button, which calls finishLesson, is the only
     * way out.
     */
    public static AlertDialog showLessonFinishedDialog(Activity activity, int pattern) {
        Log.d("alnotra", "disconnectionPattern = " + pattern);
        int title = 0;
        int message = 0;
        int button_text = R.string.common_ok;

        switch (pattern) {
            case 1: //授業終了時
                message = R.string.dialog_lesson_finish_message;
                title = R.string.dialog_lesson_finish_title;
                button_text = R.string.dialog_lesson_exit_ok;
                break;
            case 3:
                message = R.string.dialog_lesson_teacher_timeout_message;
                title = R.string.dialog_lesson_teacher_timeout_title;
                break;
            case 8:
                message = R.string.dialog_lesson_teacher_timeout_message;
                title = R.string.dialog_lesson_teacher_timeout_title;
                break;
            case 5:
                message = R.string.dialog_lesson_student_timeout_message;
                title = R.string.dialog_lesson_student_timeout_title;
                break;
            case 7:
                message = R.string.dialog_account_on_air;
                title = R.string.dialog_lesson_force_reconnect_title;
                break;
            case 2:
                message = R.string.dialog_lesson_teacher_others_message;
                title = R.string.dialog_lesson_teacher_others_title;
                button_text = R.string.dialog_lesson_exit_ok;
                break;
            case 6:
                message = R.string.dialog_lesson_force_termination_message;
                title = R.string.dialog_lesson_force_termination_title;
                button_text = R.string.dialog_lesson_exit_ok;
                break;
            default:
                message = R.string.dialog_lesson_unknown_pattern_message;
                title = R.string.dialog_lesson_unknown_pattern_title;
                break;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        if (button_text != 0) {
            builder.setPositiveButton(button_text,
                    new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            singletonCommon.finishLesson();
                        }
                    });
        }
        return builder.show();
    }

    /**
     * Cannot be cancelled; the OK button has no listener and only closes it.
     */
    public static AlertDialog showStudentTimeoutInfo(Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle("")
                .setMessage(R.string.dialog_lesson_student_timeout_message)
                .setCancelable(false)
                .setNegativeButton(R.string.common_ok, null)
                .show();
    }

    /**
     * Not cancellable, so the reconnect button, which goes to the caller's listener, is the only
     * way to close it.
     */
    public static AlertDialog showPattern5Notice(Activity activity, DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_lesson_notice_pattern5_title)
                .setMessage(R.string.dialog_lesson_notice_pattern5_message)
                .setPositiveButton(R.string.lesson_button_reconnect, listener)
                .setCancelable(false)
                .show();
    }

    /**
     * The fragment must be non-null, since isAdded() is called on it. When the activity is null or
     * the fragment is not attached, the dialog fragment is built but not shown. Its text comes
     * from stringResId under the string_resource key.
     */
    public static void showChangePlanDialog(Activity activity, CustomFragment fragment, int stringResId) {
        RequireChangePlanDialogFragment rcpdf = new RequireChangePlanDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("string_resource", stringResId);
        rcpdf.setArguments(bundle);
        if (activity != null && fragment.isAdded()) {
            rcpdf.show(fragment.getChildFragmentManager(), "RequireChangePlan");
        }
    }

    public static AlertDialog showTeacherDisconnectedDialog(Activity activity, boolean isSub, DialogInterface.OnClickListener listener) {
        // A custom TextView gives a centred bold title; setPadding takes pixels and setTextSize
        // defaults to sp.
        TextView title = new TextView(activity);
        title.setText(R.string.teacher_disconnected_dialog_title);
        title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        title.setPadding(16, 24, 16, 16);
        title.setTextSize(20f);
        title.setTypeface(null, Typeface.BOLD);

        String remainingTime = activity.getString((isSub ? R.string.teacher_disconnected_dialog_message_substitute : R.string.teacher_disconnected_dialog_message_normal));
        String message = activity.getString(R.string.teacher_disconnected_dialog_message);
        // A plain text replace rather than String.format: only the literal %1$s is swapped for the
        // text that isSub selects, and any other format marker stays as written.
        message = message.replace("%1$s", remainingTime);

        // Both buttons share the listener, which tells leave (BUTTON_NEGATIVE) from the other
        // choice (BUTTON_POSITIVE) by which.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setCustomTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.teacher_disconnected_dialog_leave, listener)
                .setPositiveButton(R.string.teacher_disconnected_dialog_button_2, listener)
                .setCancelable(false)
                .show();

        // The buttons exist only after show(), so they are fetched here. The cast assumes the
        // button bar is a LinearLayout.
        Button button_positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button button_negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams) button_positive.getLayoutParams();
        if (positiveButtonLL != null) {
            positiveButtonLL.weight = 1f;
            button_positive.setLayoutParams(positiveButtonLL);
            // The same params object, with weight 1, goes to both buttons, so they carry equal
            // weight in the bar.
            button_negative.setLayoutParams(positiveButtonLL);
        }

        return dialog;
    }
}
