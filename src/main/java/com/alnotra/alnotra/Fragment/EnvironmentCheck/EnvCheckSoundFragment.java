/*
 * Sixth, choice-based check step: plays a video in the base fragment's frame and lets the user
 * answer through the radio group, with the answer recorded under "audio". Playback follows
 * mIsVisible together with the lifecycle: setUserVisibleHint and onResume start it, while onPause,
 * next and the failure details stop or pause it. Unlike the base class, next opens the completion
 * step directly and does not use a DirectionInterface.
 */
package com.alnotra.alnotra.Fragment.EnvironmentCheck;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Model.User;
import com.alnotra.alnotra.R;

public class EnvCheckSoundFragment extends EnvironmentCheckBaseFragment implements EnvironmentCheckBaseFragment.ChoicesEnvViewInterface {

    private VideoView mVideoView;
    /**
     * Remembers whether playback should run; onResume reads it because a visibility hint can
     * arrive before the fragment is resumed.
     */
    private boolean mIsVisible = false;

    @Override
    protected String getTitle() {
        return "⑥" + getString(R.string.env_check_modal_sound_title);
    }

    @Override
    protected View initEnvViews(LayoutInflater inflater, ViewGroup container, View view, Bundle savedInstanceState) {
        this.setChoicesEnvViewInterface(this);
        this.setLayout(LAYOUT_CHOICES);
        return null;
    }

    @Override
    protected String getFailedTitle() {
        return getString(R.string.env_check_modal_sound_ng_title);
    }

    @Override
    protected String getFailedDescription() {
        return getString(R.string.env_check_modal_sound_ng_desc);
    }

    @Override
    public void setFrame(ViewGroup parentView) {
        // Called by the base class while views are built. Without an activity it returns early and
        // leaves mVideoView null, so every media method below does nothing.
        if (getCustomActivity() == null)
            return;

        mVideoView = new VideoView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mVideoView.setLayoutParams(params);

        //import resource
        String localPath = "android.resource://" + getCustomActivity().getPackageName() + "/2131755016";

        // The URI uses the android.resource scheme with this app's package name and a fixed
        // resource id.
        Uri url = Uri.parse(localPath);
        mVideoView.setVideoURI(url);

        //add view
        parentView.addView(mVideoView);
    }

    @Override
    public String getDetail() {
        return getString(R.string.env_check_modal_sound_desc);
    }

    @Override
    public String getSkipBlackLabel() {
        // The label is empty and isShowSkipBlack hides the black skip button, so only the
        // underlined skip link is offered.
        return "";
    }

    @Override
    public boolean isShowSkip() {
        return true;
    }

    @Override
    public boolean isShowSkipBlack() {
        return false;
    }

    @Override
    public void next(final View btn) {
        // Pauses first so the audio stops before the completion step covers this screen;
        // mIsVisible is cleared afterwards so a later onResume does not restart playback.
        pauseMedia();

        EnvCheckCompleteFragment nextFragment = new EnvCheckCompleteFragment();
        nextFragment.setIsAccessedFromTeacherDetails(getIsAcessedFromTeahcerDetails());
        // When the completion step closes, restoring the hint restarts playback if this fragment
        // is resumed. The tapped button, which the base click handler disabled, is enabled again.
        nextFragment.setCloseCallback(new CustomFragment.CloseCallback() {
            @Override
            public void onClose() {
                setUserVisibleHint(true);
                btn.setEnabled(true);
            }
        });

        showFragment(nextFragment, null, false, true, R.id.env_container);
        mIsVisible = false;
    }

    @Override
    public void finishChecking(boolean isSuccess) {
        super.finishChecking(isSuccess);

        User user = UserDataManager.getInstance().getUser();
        if(user == null)
            return;

        String key = "audio";
        user.addEnvCheckValues( key, isSuccess ? 1 : 0);
    }

    private void releaseMedia() {
        if(mVideoView == null)
            return;

        mVideoView.stopPlayback();
    }

    public void pauseMedia() {
        if(mVideoView == null)
            return;

        mVideoView.pause();
    }

    /**
     * Playback starts only when the fragment is visible and already resumed. If it is not yet
     * resumed, mIsVisible records the hint and onResume decides.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        mIsVisible = isVisibleToUser;

        if(isVisibleToUser && isResumed()) {
            mIsVisible = true;
            setVideoView();
        }else if(!isVisibleToUser) {
            mIsVisible = false;
            pauseMedia();
        }
    }

    public void setIsVisible(boolean isVisible) {
        mIsVisible = isVisible;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mIsVisible)
            setVideoView();
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseMedia();
    }

    private void setVideoView() {
        if(mVideoView == null)
            return;

        mVideoView.start();
    }

    @Override
    public void openFailedDetails() {
        super.openFailedDetails();

        // Cleared after the base class pauses media, so a resume while the detail screen is shown
        // does not restart playback; the detail screen's close callback sets the hint again.
        mIsVisible = false;
    }
}
