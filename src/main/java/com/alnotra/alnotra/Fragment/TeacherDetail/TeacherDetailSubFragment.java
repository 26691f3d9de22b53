/*
 * Base for the teacher detail tabs, keeping a Teacher and a loading view. On each resume it pulls
 * the current Teacher from a host activity that implements Callback and passes it to
 * showTeacherDetail, unless mStoppedReload asks to skip that resume. Subclasses override
 * showTeacherDetail and the scroll hooks, whose defaults do nothing or return 0.
 */
package com.alnotra.alnotra.Fragment.TeacherDetail;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Model.Teacher;

public class TeacherDetailSubFragment extends CustomFragment
{
    /**
     * Implemented by the host activity: requestFetch asks it to reload, and getTeacher supplies
     * the data shown on resume.
     */
    public interface Callback
    {
        public void requestFetch();
        public void stoppedFetch();

        public Teacher getTeacher();
    }

    protected View mLoadingView;
    protected Teacher mTeacher;

    // true이면 다음 onResume에서 다시 표시하지 않음
    protected boolean mStoppedReload;

    public TeacherDetailSubFragment()
    {
    }

    public void addScroll(int height){};
    public int getScrollPosition(){return 0;};
    public void scrollToTop(){}

    public int getReviewSortOrder()
    {
        return 0;
    }

    public void showTeacherDetail(Teacher teacher)
    {
        // Before the fragment is added, only the Teacher is stored.
        if(isDetached() || isAdded() == false)
        {
            // Fragment가 화면에 표시되고 있지 않은 경우
            mTeacher = teacher;
            return;
        }

        if(mLoadingView != null)
        {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d("alnotra", this.getClass().getName() + " : onResume");

        // A set flag skips exactly one refresh and is cleared here, so the next resume refreshes
        // again.
        if(mStoppedReload == false)
        {
            if(getActivity() instanceof TeacherDetailSubFragment.Callback)
            {
                Teacher teacher = ((TeacherDetailSubFragment.Callback) getActivity()).getTeacher();

                if(teacher != null)
                {
                    showTeacherDetail(teacher);
                }
            }
        }
        else
        {
            mStoppedReload = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Below API 21 the super call is skipped, so no state is saved on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            super.onSaveInstanceState(outState);
        }
    }
}
