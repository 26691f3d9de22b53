/*
 * Environment-check step that shows a live front-camera preview in a frame supplied through
 * setFrame and lets the user answer through the choices layout. The preview opens when the page
 * becomes visible while resumed, or on resume when already visible. The camera is released on
 * pause, on next and when the page is hidden. finishChecking stores the answer as "camera" on the
 * current user's check values.
 */
package com.alnotra.alnotra.Fragment.EnvironmentCheck;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Handler.CameraPreviewHandler;
import com.alnotra.alnotra.Model.User;
import com.alnotra.alnotra.R;

public class EnvCheckCameraFragment extends EnvironmentCheckBaseFragment
    implements EnvironmentCheckBaseFragment.ChoicesEnvViewInterface {
    /**
     * Held only while a preview is showing; releaseMedia sets it back to null.
     */
    private Camera mCamera = null;
    /**
     * Last visibility hint, read by onResume to decide whether to reopen the preview.
     */
    private boolean mIsVisible = false;
    private ViewGroup mFrameView = null;

    @Override
    protected String getTitle() {
        return "\u2463" + getString(R.string.env_check_modal_camera_title);
    }

    @Override
    protected View initEnvViews(LayoutInflater inflater, ViewGroup container, View rootView, Bundle savedInstanceState) {
        setChoicesEnvViewInterface(this);
        setLayout(LAYOUT_CHOICES);

        return null;
    }

    @Override
    protected String getFailedTitle() {
        return getString(R.string.env_check_modal_camera_ng_title);
    }

    @Override
    protected String getFailedDescription() {
        return getString(R.string.env_check_modal_camera_ng_desc);
    }

    @Override
    public void setFrame(ViewGroup frameView) {
        mFrameView = frameView;
    }


    @Override
    public String getDetail() {
        return getString(R.string.env_check_modal_camera_desc);
    }

    @Override
    public boolean isShowSkip() {
        return false;
    }

    @Override
    public boolean isShowSkipBlack() {
        return true;
    }

    @Override
    public String getSkipBlackLabel() {
        return getString(R.string.env_check_modal_camera_not_use);
    }

    @Override
    public void finishChecking(boolean value) {
        // The base handling runs first; the answer is recorded only when a user is loaded, as 1
        // for yes and 0 for no.
        super.finishChecking(value);
        User user = UserDataManager.getInstance().getUser();
        if (user == null)
            return;
        user.addEnvCheckValues("camera", value ? 1 : 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseMedia();
    }

    @Override
    public void next(View view) {
        super.next(view);
        releaseMedia();
    }

    private void releaseMedia() {
        if (mCamera == null)
            return;
        // The preview stops before release, and the field is cleared so repeated calls from
        // onPause, next and hiding do nothing.
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        mIsVisible = isVisibleToUser;
        // A hint that arrives before onResume only records visibility; onResume then opens the
        // preview.
        if (isVisibleToUser && isResumed())
        {
            mIsVisible = true;
            setCameraPreview();
        }
        else if (!isVisibleToUser)
        {
            mIsVisible = false;
            releaseMedia();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The frame check keeps the camera closed until setFrame has supplied a place to draw the
        // preview.
        if (mIsVisible && mFrameView != null)
            setCameraPreview();
    }

    private void setCameraPreview() {
        try {
            // Any camera still held is released first, because opening a camera that is already
            // open throws.
            releaseMedia();

            mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
            mFrameView.removeAllViews();
            mFrameView.addView(new CameraPreviewHandler(getContext(), mCamera));

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

}
