package com.alnotra.alnotra.Fragment.TeacherDetail;

import android.content.DialogInterface;

import com.alnotra.alnotra.DataManager.ReservationDataManager;
import com.alnotra.alnotra.Fragment.Reservation.ReservationCalendarFragment;
import com.alnotra.alnotra.Model.TextBook.TextBook;

class TeacherDetailFragment$36$1$1$1 implements DialogInterface.OnClickListener {
    final TeacherDetailFragment$36$1$1 this$3;

    TeacherDetailFragment$36$1$1$1(TeacherDetailFragment$36$1$1 outer) {
        this.this$3 = outer;
    }

    /**
     * Clearing first means nothing from an earlier reservation carries into this one.
     */
    public void onClick(DialogInterface dialog, int which) {
        ReservationDataManager.getInstance().clearAllData();
        ReservationDataManager.getInstance().setTeacher(this.this$3.this$2.this$1.this$0.mTeacher);
        TextBook textBook = TeacherDetailFragment.getTextBookManager(this.this$3.this$2.this$1.this$0).getTextBookFromId(TeacherDetailFragment.getSelectedTextBookId(this.this$3.this$2.this$1.this$0));
        // The selected textbook is kept only when it exists and its badge is in the teacher's
        // badge list. Otherwise the calendar opens without a textbook.
        if (textBook != null && this.this$3.this$2.this$1.this$0.mTeacher.getBadgeIdList().contains(textBook.getBadgeId())) {
            ReservationDataManager.getInstance().setTextBook(textBook);
        }
        this.this$3.this$2.this$1.this$0.showFragment(new ReservationCalendarFragment(), false);
    }
}
