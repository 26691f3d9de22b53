/*
 * Serves as the base for the teacher detail fragments: onShowTeacherDetail is an empty hook for
 * subclasses, and instance state is saved only on API 21 or later.
 */
package com.alnotra.alnotra.Fragment.TeacherDetail;

import android.os.Build;
import android.os.Bundle;

import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Model.Teacher;

public class AvatarDetailBaseFragment extends CustomFragment {

    protected void onShowTeacherDetail(Teacher teacher) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            super.onSaveInstanceState(outState);
        }
    }
}
