package com.alnotra.alnotra.Fragment.TeacherDetail;

import android.content.DialogInterface;

import com.alnotra.alnotra.DataManager.ReservationDataManager;
import com.alnotra.alnotra.Fragment.Reservation.ReservationCalendarFragment;

class TeacherDetailFragment$57$3 implements DialogInterface.OnClickListener {
    final TeacherDetailFragment$57 this$1;

    TeacherDetailFragment$57$3(TeacherDetailFragment$57 outer) {
        this.this$1 = outer;
    }

    /**
     * This reservation carries only the teacher. Clearing first means nothing from an earlier
     * reservation remains.
     */
    public void onClick(DialogInterface dialog, int which) {
        ReservationDataManager.getInstance().clearAllData();
        ReservationDataManager.getInstance().setTeacher(this.this$1.this$0.mTeacher);
        this.this$1.this$0.showFragment(new ReservationCalendarFragment(), false);
    }
}
