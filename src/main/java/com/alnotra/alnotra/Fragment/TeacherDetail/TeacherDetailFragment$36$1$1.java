package com.alnotra.alnotra.Fragment.TeacherDetail;

import com.alnotra.alnotra.DataManager.TextBookDataManager;
import com.alnotra.alnotra.Dialog.FailedLessonDialogFragment;
import com.alnotra.alnotra.Util.DialogUtils;

/**
 * Runs after the reservation textbook fetch. If a lesson was requested, it starts it or offers
 * reservation. Otherwise it only refreshes the lesson state.
 */
class TeacherDetailFragment$36$1$1 implements TextBookDataManager.DataManagerCallback {
    final TeacherDetailFragment$36$1 this$2;

    TeacherDetailFragment$36$1$1(TeacherDetailFragment$36$1 outer) {
        this.this$2 = outer;
    }

    public void error(String errorCodeStr, String errorMessageStr) {
        if (this.this$2.this$1.val$dialog != null) {
            this.this$2.this$1.val$dialog.dismiss();
        }
        TeacherDetailFragment.setLoading(this.this$2.this$1.this$0, false, true);
        DialogUtils.showNetworkErrorDialog(this.this$2.this$1.this$0.getActivity());
    }

    public void finish() {
        TeacherDetailFragment.setLoading(this.this$2.this$1.this$0, false, false);
        TeacherDetailFragment.setFetchingTextBook(this.this$2.this$1.this$0, false);
        if (TeacherDetailFragment.isLessonRequested(this.this$2.this$1.this$0)) {
            if (this.this$2.this$1.val$dialog != null) {
                this.this$2.this$1.val$dialog.dismiss();
            }
            // Cleared before branching, so a later finish does not act on the same request again.
            TeacherDetailFragment.setLessonRequested(this.this$2.this$1.this$0, false);
            // If the teacher can no longer take a lesson, FailedLessonDialogFragment offers the
            // reservation path instead.
            if (this.this$2.this$1.this$0.mTeacher.canLesson()) {
                this.this$2.this$1.this$0.startLesson();
                return;
            }
            FailedLessonDialogFragment dialogFragment = new FailedLessonDialogFragment();
            dialogFragment.setOnClickListener(new TeacherDetailFragment$36$1$1$1(this));
            dialogFragment.show(this.this$2.this$1.this$0.getChildFragmentManager(), "failed lesson");
            return;
        }
        TeacherDetailFragment.updateLessonState(this.this$2.this$1.this$0);
    }
}
