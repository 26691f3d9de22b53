package com.alnotra.alnotra.Fragment.TeacherDetail;

import android.content.Intent;

import com.alnotra.alnotra.Activity.MainActivity;
import com.alnotra.alnotra.Dialog.SapuriRecommendedTeacherDialogFragment;

class TeacherDetailFragment$20$1 implements SapuriRecommendedTeacherDialogFragment.ButtonInterface {
    final TeacherDetailFragment$20 this$0;

    TeacherDetailFragment$20$1(TeacherDetailFragment$20 outer) {
        this.this$0 = outer;
    }

    public void onClick() {
        // Does nothing once the fragment has no activity or its activity is already finishing.
        if (this.this$0.this$0.getActivity() != null && !this.this$0.this$0.getActivity().isFinishing()) {
            this.this$0.this$0.getActivity().finish();
            Intent intent = new Intent(this.this$0.this$0.getActivity(), MainActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP
            intent.setFlags(603979776);
            this.this$0.this$0.startActivity(intent);
            // Zero animation ids turn off the transition, so the switch back to MainActivity has
            // no animation.
            this.this$0.this$0.getActivity().overridePendingTransition(0, 0);
        }
    }
}
