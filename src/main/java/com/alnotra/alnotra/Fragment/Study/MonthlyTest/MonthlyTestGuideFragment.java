/*
 * Shows a short guide text for each monthly test question type, and fades the guide back in when
 * asked. For the HardPicture and OpenQuestion types it first hides itself and asks the parent
 * fragment to show a dialog. The parent is found once, in onCreateView, and is used only if it
 * implements Callback. setGuideView and showGuideView use views stored in onCreateView, so they
 * must not be called before the view is created.
 */
package com.alnotra.alnotra.Fragment.Study.MonthlyTest;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alnotra.alnotra.Model.MonthlyTestQuestion;
import com.alnotra.alnotra.R;

public class MonthlyTestGuideFragment extends Fragment {

    public interface Callback {
        void showAdvancedDialog();
        void showExpertDialog();
    }

    private Callback mCallback;
    private TextView mGuideTextView;
    private View mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_monthly_guide, container, false);

        mGuideTextView = mRootView.findViewById(R.id.monthly_guide_textView_guide);

        // Only the parent fragment is checked, not the activity. If the parent does not implement
        // Callback, mCallback stays null, and the harder types just set their text without hiding
        // the view or asking for a dialog.
        if (getParentFragment() instanceof Callback) {
            mCallback = (Callback) getParentFragment();
        }

        return mRootView;
    }

    public void setGuideView(MonthlyTestQuestion.QuestionType type) {
        switch (type) {
            case Reading:
                mGuideTextView.setText(R.string.versant_monthly_guide_1);
                break;
            case EasyPicture:
                mGuideTextView.setText(R.string.versant_monthly_guide_2);
                break;
            case HardPicture:
                // The view is hidden before the dialog is requested, and the text is still set
                // afterwards. The guide is then ready when showGuideView makes it visible again.
                if (mCallback != null) {
                    mRootView.setVisibility(View.GONE);
                    mCallback.showAdvancedDialog();
                }
                mGuideTextView.setText(R.string.versant_monthly_guide_3);
                break;
            case OpenQuestion:
                if (mCallback != null) {
                    mRootView.setVisibility(View.GONE);
                    mCallback.showExpertDialog();
                }
                mGuideTextView.setText(R.string.versant_monthly_guide_4);
                break;
        }
    }

    public void showGuideView() {
        // Loading the animation needs the activity as its context, so the method does nothing
        // while the fragment is detached.
        if (getActivity() == null) {
            return;
        }

        mRootView.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_enter);
        mRootView.startAnimation(animation);
    }
}
