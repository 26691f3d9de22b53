package com.alnotra.alnotra.Fragment.TeacherDetail;

import android.animation.ValueAnimator;
import android.widget.LinearLayout;
import android.widget.TextView;

class TeacherDetailFragment$48$1 implements ValueAnimator.AnimatorUpdateListener {
    final TeacherDetailFragment$48 this$1;
    final TextView val$messageView;

    TeacherDetailFragment$48$1(TeacherDetailFragment$48 outer, TextView textView) {
        this.this$1 = outer;
        this.val$messageView = textView;
    }

    /**
     * Each frame sets the message height to the animated pixel value. setLayoutParams is needed so
     * the new height triggers a layout pass.
     */
    public void onAnimationUpdate(ValueAnimator animation) {
        int val = ((Integer) animation.getAnimatedValue()).intValue();
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.val$messageView.getLayoutParams();
        layoutParams.height = val;
        this.val$messageView.setLayoutParams(layoutParams);
    }
}
