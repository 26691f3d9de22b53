package com.alnotra.alnotra.Fragment.TeacherDetail;

import android.content.DialogInterface;

class TeacherDetailFragment$52$2 implements DialogInterface.OnClickListener {
    final TeacherDetailFragment$52 this$1;

    TeacherDetailFragment$52$2(TeacherDetailFragment$52 outer) {
        this.this$1 = outer;
    }

    /**
     * Clicking refreshes the favorite button, the same as the cancel path does.
     */
    public void onClick(DialogInterface dialog, int which) {
        this.this$1.this$0.setFavoriteButton();
    }
}
