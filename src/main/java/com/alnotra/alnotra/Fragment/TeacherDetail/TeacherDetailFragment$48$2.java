package com.alnotra.alnotra.Fragment.TeacherDetail;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

class TeacherDetailFragment$48$2 extends AnimatorListenerAdapter {
    final TeacherDetailFragment$48 this$1;
    final TextView val$messageView;

    TeacherDetailFragment$48$2(TeacherDetailFragment$48 outer, TextView textView) {
        this.this$1 = outer;
        this.val$messageView = textView;
    }

    /**
     * Once the animation ends, WRAP_CONTENT replaces the fixed pixel height, so later text changes
     * resize the view again.
     */
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.val$messageView.getLayoutParams();
        // WRAP_CONTENT
        layoutParams.height = -2;
        this.val$messageView.setLayoutParams(layoutParams);
    }
}
