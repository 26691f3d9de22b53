/*
 * Gives fragments built on it mostly empty hooks plus a tab-change animation. The animation hides
 * the root container, transition image and shadow, and shows the animated background if there is
 * one. After 50 ms the root is made visible again and plays the fragment_change_tab animation.
 */
package com.alnotra.alnotra.Fragment.Top;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DebugLog;

public class TopFragment extends CustomFragment {

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    public void onShow() {

    }

    public void moveToTop(boolean animated) {
    }

    protected void changeEnabled(View view, boolean enable) {
        // Disabled views stay visible at half opacity, and enabling them restores full opacity.
        view.setEnabled(enable);
        view.setAlpha(enable ? 1f : 0.5f);
    }

    public void closeKeyboard() {
    }

    public void closeSearchOption() {
    }

    @Override
    public void initTransitionAnimation() {

    }

    public void startChangeTabAnimation() {
        // The container views are inherited from CustomFragment. Without a root container, nothing
        // is hidden or animated.
        if(mRootContainerView != null) {
            mRootContainerView.setVisibility(View.INVISIBLE);
            mTransitionItemImageView.setVisibility(View.INVISIBLE);
            mShadowView.setVisibility(View.INVISIBLE);
            if(mAnimateBackground != null) {
                mAnimateBackground.setVisibility(View.VISIBLE);
            }

            // Start the show animation after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startShowAnimation();
                }
            }, 50);
        }
    }

    private void startShowAnimation() {
        // Rechecked here because loadAnimation needs a context and the activity may have gone
        // during the delay.
        if(getActivity() != null && mRootContainerView != null) {
            DebugLog.d("startShowAnimation topfragment");
            mRootContainerView.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_change_tab);
            mRootContainerView.startAnimation(animation);
        }
    }

    public void cancelAll() {

    }

    public void reloadData() {

    }

    /**
     * Returns false in this class, so this fragment does not handle the back button itself.
     */
    public boolean onPushBackButton(){return false;}
}
