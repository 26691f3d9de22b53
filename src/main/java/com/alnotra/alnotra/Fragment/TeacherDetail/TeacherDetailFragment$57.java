package com.alnotra.alnotra.Fragment.TeacherDetail;

import android.content.DialogInterface;
import android.util.Log;

class TeacherDetailFragment$57 implements DialogInterface.OnClickListener {
    final TeacherDetailFragment this$0;

    TeacherDetailFragment$57(TeacherDetailFragment fragment) {
        this.this$0 = fragment;
    }

    /**
     * Any click on this dialog forces the lesson to end; which button was pressed is ignored.
     */
    public void onClick(DialogInterface dialog, int which) {
        Log.d("alnotra", "forceLessonEnd");
        this.this$0.forceLessonEnd();
    }
}
