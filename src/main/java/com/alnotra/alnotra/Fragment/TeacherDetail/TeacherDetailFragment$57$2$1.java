package com.alnotra.alnotra.Fragment.TeacherDetail;

import android.app.Dialog;

import com.alnotra.alnotra.DataManager.UserDataManager;

class TeacherDetailFragment$57$2$1 implements UserDataManager.Callback {
    final TeacherDetailFragment$57$2 this$2;
    final Dialog val$dialog;

    TeacherDetailFragment$57$2$1(TeacherDetailFragment$57$2 outer, Dialog dialog) {
        this.this$2 = outer;
        this.val$dialog = dialog;
    }

    /**
     * Runs whether or not the fetch succeeded: the dialog closes and the favorite button
     * refreshes.
     */
    public void finish(boolean isSuccess) {
        this.val$dialog.dismiss();
        this.this$2.this$1.this$0.setFavoriteButton();
    }
}
