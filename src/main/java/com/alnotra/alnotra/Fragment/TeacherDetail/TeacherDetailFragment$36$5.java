package com.alnotra.alnotra.Fragment.TeacherDetail;

import android.content.DialogInterface;
import android.content.Intent;

import com.alnotra.alnotra.Activity.MainActivity;

class TeacherDetailFragment$36$5 implements DialogInterface.OnClickListener {
    final TeacherDetailFragment$36 this$1;

    TeacherDetailFragment$36$5(TeacherDetailFragment$36 outer) {
        this.this$1 = outer;
    }

    public void onClick(DialogInterface dialog, int which) {
        // With a previous screen, pop one fragment and reload the parent. Outside MainActivity,
        // finish with RESULT_CANCELED (0) and need_reload. Inside MainActivity, nothing happens.
        if (TeacherDetailFragment.getPreviousScreen(this.this$1.this$0) != null) {
            TeacherDetailFragment.getFragmentNavigator(this.this$1.this$0).backFragment(1, true);
            TeacherDetailFragment.getParentReloader(this.this$1.this$0).reloadFragment();
        } else if (this.this$1.this$0.getActivity() != null && !(this.this$1.this$0.getActivity() instanceof MainActivity)) {
            Intent backIntent = new Intent();
            backIntent.putExtra("need_reload", true);
            this.this$1.this$0.getActivity().setResult(0, backIntent);
            this.this$1.this$0.getActivity().finish();
        }
    }
}
