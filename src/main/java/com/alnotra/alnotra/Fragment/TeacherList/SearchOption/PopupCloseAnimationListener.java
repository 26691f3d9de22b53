/*
 * An animation listener that hides the search panel's root view when a close animation ends and
 * ignores start and repeat events. It reads the fragment's package-private mRootView.
 */
package com.alnotra.alnotra.Fragment.TeacherList.SearchOption;

import android.view.View;
import android.view.animation.Animation;

class PopupCloseAnimationListener implements Animation.AnimationListener {
    final FilterSearchOptionFragment fragment;

    PopupCloseAnimationListener(FilterSearchOptionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        /* no op */
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        fragment.mRootView.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        /* no op */
    }
}
