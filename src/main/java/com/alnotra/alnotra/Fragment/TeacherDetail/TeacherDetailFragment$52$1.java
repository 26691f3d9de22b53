package com.alnotra.alnotra.Fragment.TeacherDetail;

import android.content.DialogInterface;

class TeacherDetailFragment$52$1 implements DialogInterface.OnCancelListener {
    final TeacherDetailFragment$52 this$1;

    TeacherDetailFragment$52$1(TeacherDetailFragment$52 outer) {
        this.this$1 = outer;
    }

    /**
     * Cancelling the dialog refreshes the favorite button, the same as clicking it.
     */
    public void onCancel(DialogInterface dialog) {
        this.this$1.this$0.setFavoriteButton();
    }
}
