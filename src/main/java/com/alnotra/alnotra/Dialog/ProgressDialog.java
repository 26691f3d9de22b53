/*
 * Wraps a platform Dialog so that show, dismiss and a timed cancel are skipped when the owning
 * CustomActivity is finishing or destroyed. The constructors record whether the context is a
 * CustomActivity, and the guards apply only in that case. Any other context gets plain Dialog
 * behaviour for show and dismiss.
 */
package com.alnotra.alnotra.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.alnotra.alnotra.Activity.CustomActivity;

public class ProgressDialog extends Dialog {

    /**
     * Set once in the constructor; when it is false, mParent stays null.
     */
    private boolean mHasCustomActivity;
    private CustomActivity mParent;


    public ProgressDialog(Context context) {
        super(context);
        if (context instanceof CustomActivity) {
            mParent = (CustomActivity) context;
            mHasCustomActivity = true;
        } else {
            mHasCustomActivity = false;
        }
    }


    protected ProgressDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        if (context instanceof CustomActivity) {
            mParent = (CustomActivity) context;
            mHasCustomActivity = true;
        } else {
            mHasCustomActivity = false;
        }
    }


    public ProgressDialog(Context context, int theme) {
        super(context, theme);
        if (context instanceof CustomActivity) {
            mParent = (CustomActivity) context;
            mHasCustomActivity = true;
        } else {
            mHasCustomActivity = false;
        }
    }


    @Override
    public void show() {
        if (mHasCustomActivity) {
            // Showing a dialog over a finishing or destroyed activity can fail at the window
            // level, so the call is dropped silently instead.
            if (mParent != null && !mParent.isFinishing() && !mParent.isDestroyed()) {
                super.show();
            }
        } else {
            super.show();
        }
    }


    @Override
    public void dismiss() {
        if (mHasCustomActivity) {
            // Dismissing needs the dialog to be showing and the parent still alive; otherwise
            // nothing happens.
            if (isShowing()) {
                if (mParent != null && !mParent.isFinishing() && !mParent.isDestroyed()) {
                    super.dismiss();
                }
            }
        } else {
            super.dismiss();
        }
    }


    public void setTimeOutHandler(int timeoutMilliSecond) {
        // -1 means no timeout. When the delay passes, cancel() runs only if the dialog is still
        // showing and mParent is alive, so any cancel listener fires. With a non-CustomActivity
        // context mParent is null, and the timeout never cancels.
        if (timeoutMilliSecond != -1) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isShowing()) {
                        if (mParent != null && !mParent.isFinishing() && !mParent.isDestroyed()) {
                            cancel();
                        }
                    }
                }
            }, timeoutMilliSecond);
        }
    }
}
