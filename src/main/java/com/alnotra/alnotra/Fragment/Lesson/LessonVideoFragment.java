/*
 * Hosts the lesson's two video canvases, a large teacher view and a small student overlay, and
 * sizes them for the current orientation. onCreateView takes the host activity's callback, then
 * initViews registers both canvases with SingletonCommon and starts the peer connection. The
 * public sizing, visibility and measuring methods are left for the host to call later. Camera and
 * connection state, such as lVideoHandler's ownVideo and otherVideo flags, is read from
 * SingletonCommon rather than kept here. Resizes of the teacher layout are pushed back to
 * SingletonCommon through a size-change listener.
 */
package com.alnotra.alnotra.Fragment.Lesson;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.CustomView.DetectableViewSizeChangeLayout;
import com.alnotra.alnotra.DataManager.LessonDataManager;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.SingletonCommon;
import com.alnotra.alnotra.Util.AppDateUtils;
import com.alnotra.alnotra.Util.DebugLog;
import com.alnotra.alnotra.Util.ScreenUtils;

import io.skyway.Peer.Browser.Canvas;

public class LessonVideoFragment extends Fragment {

    // ライフサイクル関連
    private SingletonCommon mSingletonCommon = SingletonCommon.getInstance();
    private LessonDataManager mLessonDataManager = LessonDataManager.getInstance();

    // UI関連
    private View mConnectingView;
    private TextView mConnectingTextView;
    private ImageView mTeacherIconImageView;
    private Canvas mTeacherVideoCanvas;
    private Canvas mStudentVideoCanvas;
    private DetectableViewSizeChangeLayout mTeacherVideoLayout;
    /**
     * Width read from the student canvas's inflated layout params before any resizing. Every later
     * student size is derived from it: landscape uses it as the width and portrait uses it as the
     * height.
     */
    private int mStudentVideoViewMax;
    private AudioManager mAudioManager;
    private View mConnectingPadding;
    private View mFrameView;
    private ImageView mFrameTopImageView;
    private ImageView mFrameMiddleImageView;
    private ImageView mFrameBottomImageView;

    // コールバック
    protected LessonBaseFragment.LessonFragmentCallback mCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lesson_video, container, false);
        this.mAudioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);

        // The callback has to be assigned before initViews runs, because initViews asks it to
        // update the teacher icon.
        if (getActivity() instanceof LessonBaseFragment.LessonFragmentCallback) {
            mCallback = (LessonBaseFragment.LessonFragmentCallback)getActivity();
        }

        initViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.d("LessonVideo onResume");
        // Skips the work until the views exist and while the fragment is detached. The cameras are
        // re-applied only when own video is on, passing the stored own and other flags back
        // unchanged.
        if (getActivity() != null && isAdded() && mStudentVideoCanvas != null && mSingletonCommon != null) {
            if (SingletonCommon.lVideoHandler.ownVideo) {
                final boolean mIsCameraChecked = SingletonCommon.lVideoHandler.ownVideo;
                final boolean mIsPreviewChecked = SingletonCommon.lVideoHandler.otherVideo;
                SingletonCommon.toggleCameras(mIsCameraChecked, mIsPreviewChecked);
            }
        }
    }

    // ###############################################################
    // UI
    // ###############################################################

    private void initViews(View view) {
        mConnectingView = view.findViewById(R.id.lesson_layout_connecting);
        mConnectingPadding = view.findViewById(R.id.lesson_padding_connecting);
        mConnectingTextView = view.findViewById(R.id.lesson_textView_connecting);
        mTeacherIconImageView = view.findViewById(R.id.lesson_imageView_teacher_icon);
        mTeacherVideoCanvas = view.findViewById(R.id.lesson_canvas_teacher_video);
        mStudentVideoCanvas = view.findViewById(R.id.lesson_canvas_student_video);
        mTeacherVideoLayout = view.findViewById(R.id.lesson_layout_teacher_video);

        mFrameView = view.findViewById(R.id.lesson_view_frame);
        mFrameTopImageView = view.findViewById(R.id.lesson_imageView_frame_top);
        mFrameMiddleImageView = view.findViewById(R.id.lesson_imageView_frame_middle);
        mFrameBottomImageView = view.findViewById(R.id.lesson_imageView_frame_bottom);

        mTeacherVideoCanvas.scaling = Canvas.ScalingEnum.ASPECT_FILL;
        mStudentVideoCanvas.scaling = Canvas.ScalingEnum.ASPECT_FILL;

        // The cast assumes the student canvas sits in a FrameLayout. Its width must be captured
        // here, before setVideoViewSizeFromOrientation overwrites these same params.
        FrameLayout.LayoutParams studentCamerViewParams = (FrameLayout.LayoutParams)mStudentVideoCanvas.getLayoutParams();
        mStudentVideoViewMax = studentCamerViewParams.width;

        // Orientation comes from LessonDataManager rather than the current Configuration, and the
        // full screen size is passed along with it.
        int orientation = mLessonDataManager.getOrientation();
        Point screenSize = ScreenUtils.getScreenSize(getActivity());
        SingletonCommon.changeOrientation(orientation, screenSize.x, screenSize.y);
        setVideoViewSizeFromOrientation(orientation);

        // Puts the student surface above the teacher surface so the small overlay is not hidden
        // behind the full-size video.
        mStudentVideoCanvas.setZOrderMediaOverlay(true);

        // Both canvases are handed to SingletonCommon before peerConnect is called.
        SingletonCommon.setCanvas(mStudentVideoCanvas, mTeacherVideoCanvas);
        SingletonCommon.isLessonVideoVisible = true;
        SingletonCommon.peerConnect();
        SingletonCommon.lessonStartedStopAuto = true;

        if (mCallback != null) {
            mCallback.updateTeacherIconVisibility();
        }

        // The teacher icon is loaded only during a lesson that has a teacher, with a loading
        // drawable and a round no-image fallback.
        if (mLessonDataManager.isDuringLesson() && mLessonDataManager.getTeacher() != null) {
            NetworkHelper.loadImage(mLessonDataManager.getTeacher().getIconImageUrl(), mTeacherIconImageView,
                    R.drawable.img_loading, R.drawable.img_no_image_round, 10000);
        }

        mTeacherVideoLayout.setOnChangedViewSizeListener(new DetectableViewSizeChangeLayout.onChangedViewSizeListener() {
            @Override
            public void onChangedViewSize(int w, int h, int oldw, int oldh) {
                DebugLog.d("video : changed video size");
                // The listener can fire after the activity is gone, and getResources below needs
                // an attached fragment.
                if (getActivity() == null || getActivity().isDestroyed()) return;
                // Keeps the own-video flag as stored but always turns the other video on after a
                // resize.
                SingletonCommon.toggleCameras(SingletonCommon.lVideoHandler.ownVideo, true);
                // Unlike initViews, this uses the current Configuration orientation and the new
                // teacher layout size, not the screen size.
                SingletonCommon.changeOrientation(getResources().getConfiguration().orientation, w, h);
            }
        });

        // The decorative frame is shown only between two fixed instants, both ends inclusive,
        // measured against the device clock. Changing the device time therefore changes whether it
        // appears.
        long start = AppDateUtils.getDateFromString("2020-10-19 13:00:00").getTime();
        long end = AppDateUtils.getDateFromString("2020-11-02 13:00:00").getTime();
        long current = AppDateUtils.getCurrentTimeFromDevice().getTime();
        DebugLog.d("date:" + current + ", start: " + start + ", end:" + end);
        if (current >= start && current <= end) {
            mFrameView.setVisibility(View.VISIBLE);
        } else {
            mFrameView.setVisibility(View.GONE);
        }
    }

    public void changeVideoGravity(int gravity) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mTeacherVideoLayout.getLayoutParams();
        params.gravity = gravity;
        mTeacherVideoLayout.setLayoutParams(params);
    }

    /**
     * Places the teacher view at explicit pixel margins and size, then shrinks the student view to
     * 60% of its portrait shape. For example, with mStudentVideoViewMax 400 the student view
     * becomes 400/4*3=300, times 0.6 = 180 wide, and 400*0.6 = 240 high. The division happens
     * before multiplying, so 402 gives the same 180.
     */
    public void setVideoSize(int leftMargin, int topMargin, int width, int height) {
        DebugLog.d("setVideoSize");
        FrameLayout.LayoutParams teacherCameraLayoutParams = (FrameLayout.LayoutParams)mTeacherVideoLayout.getLayoutParams();
        teacherCameraLayoutParams.leftMargin = leftMargin;
        teacherCameraLayoutParams.topMargin = topMargin;
        teacherCameraLayoutParams.width = width;

        teacherCameraLayoutParams.height = height;
        // Forcing LEFT makes the margins count from the left edge and overrides any gravity set by
        // changeVideoGravity.
        teacherCameraLayoutParams.gravity = Gravity.LEFT;
        mTeacherVideoLayout.setLayoutParams(teacherCameraLayoutParams);

        FrameLayout.LayoutParams studentCameraViewParams = (FrameLayout.LayoutParams)mStudentVideoCanvas.getLayoutParams();
        studentCameraViewParams.width = (int)((float)(mStudentVideoViewMax / 4 * 3) * 0.6f);
        studentCameraViewParams.height = (int)((float)mStudentVideoViewMax * 0.6f);
        mStudentVideoCanvas.setLayoutParams(studentCameraViewParams);
    }

    /**
     * Uses the same overlay as setShowTeacherIconView but with the padding shown and the
     * connecting text. The click handler is replaced on each call.
     */
    public void setShowConnectingView(boolean show) {
        mConnectingPadding.setVisibility(View.VISIBLE);
        mConnectingTextView.setText(R.string.lesson_video_connecting);
        mConnectingView.setVisibility(show ? View.VISIBLE : View.GONE);
        mConnectingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionBar bar = null;
                // Does nothing unless the activity is a CustomActivity with an action bar and a
                // callback. The action bar and the bottom menu are then always shown or hidden
                // together.
                if (((CustomActivity)getActivity()) != null)
                    bar = ((CustomActivity)getActivity()).getSupportActionBar();
                if (bar != null) {
                    if (mCallback != null) {
                        if (bar.isShowing()) {
                            bar.hide();
                            mCallback.setBottomMenuVisibility(false, true);
                        } else {
                            bar.show();
                            mCallback.setBottomMenuVisibility(true, true);
                        }
                    }
                }
            }
        });

        DebugLog.d("reconnect otherVideo: " + SingletonCommon.lVideoHandler.otherVideo);

        // When the connection overlay is hidden while the teacher's video is off, the same overlay
        // is shown again as the video-off notice.
        if (!show && !SingletonCommon.lVideoHandler.otherVideo) {
            setShowTeacherIconView(true);
        }

        // On API 26 and above, hiding the overlay with own video on turns both cameras on again
        // after 1000 ms. The Handler posts on the calling thread's looper.
        if (Build.VERSION.SDK_INT >= 26) {
            if (!show && SingletonCommon.lVideoHandler.ownVideo) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        SingletonCommon.toggleCameras(true, true);
                    }
                }, 1000);
            }
        }
    }

    /**
     * Hides the padding and swaps in the video-off text, so this and setShowConnectingView each
     * fully reset the shared overlay.
     */
    public void setShowTeacherIconView(boolean show) {
        mConnectingPadding.setVisibility(View.GONE);
        mConnectingTextView.setText(R.string.lesson_video_off);
        mConnectingView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Renders SingletonCommon._msLocal into the student canvas, which exists only after
     * onCreateView has run.
     */
    public void addStudentSrc() {
        SingletonCommon._msLocal.addVideoRenderer(mStudentVideoCanvas, 0);
    }

    public void setTeacherIconVisibility(boolean visibility) {
        mTeacherIconImageView.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    public void setConnectingTextVisibility(boolean visibility) {
        mConnectingTextView.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    /**
     * Resets the teacher margins left by setVideoSize and applies orientation sizes. With a max of
     * 400, landscape makes the student view 400x300 and the teacher view
     * getTeacherVideoWidthLandscape() wide by full height. Portrait makes the student view 300x400
     * and the teacher view fill its parent in both directions (-1). The frame images are swapped
     * to match.
     */
    public void setVideoViewSizeFromOrientation(int orientation) {
        DebugLog.d("setVideoViewSizeFromOrientation");
        FrameLayout.LayoutParams studentCameraViewParams = (FrameLayout.LayoutParams)mStudentVideoCanvas.getLayoutParams();
        FrameLayout.LayoutParams teacherCameraLayoutParams = (FrameLayout.LayoutParams)mTeacherVideoLayout.getLayoutParams();
        teacherCameraLayoutParams.leftMargin = 0;
        teacherCameraLayoutParams.topMargin = 0;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            studentCameraViewParams.width = mStudentVideoViewMax;
            studentCameraViewParams.height = mStudentVideoViewMax / 4 * 3;
            teacherCameraLayoutParams.width = getTeacherVideoWidthLandscape();
            teacherCameraLayoutParams.height = -1;
            mFrameMiddleImageView.setImageResource(R.drawable.frame_halloween_middle_land);
            mFrameBottomImageView.setImageResource(R.drawable.frame_halloween_bottom_land);
        } else {
            studentCameraViewParams.width = mStudentVideoViewMax / 4 * 3;
            studentCameraViewParams.height = mStudentVideoViewMax;
            teacherCameraLayoutParams.width = -1;
            teacherCameraLayoutParams.height = -1;
            mFrameMiddleImageView.setImageResource(R.drawable.frame_halloween_middle);
            mFrameBottomImageView.setImageResource(R.drawable.frame_halloween_bottom);
        }
        mStudentVideoCanvas.setLayoutParams(studentCameraViewParams);
        mTeacherVideoLayout.setLayoutParams(teacherCameraLayoutParams);

        DebugLog.d("screen width: " + ScreenUtils.getScreenWidth(getActivity()));
        // Screens at least 840 wide by ScreenUtils' measure get the wide top frame image.
        if (ScreenUtils.getScreenWidth(getActivity()) >= 840) {
            mFrameTopImageView.setImageResource(R.drawable.frame_halloween_top_wide);
        } else {
            mFrameTopImageView.setImageResource(R.drawable.frame_halloween_top);
        }
    }

    /**
     * Gives a 4:3 width for the full screen height, dividing first. For example, a height of 1080
     * gives 1080/3*4 = 1440, and 1081 gives the same 1440.
     */
    public int getTeacherVideoWidthLandscape() {
        return ScreenUtils.getScreenHeight(getActivity()) / 3 * 4;
    }

    /**
     * Returns the student view's layout width, optionally adding the chosen side margins of both
     * the canvas and its FrameLayout parent. For example, width 180, right margin 16 and parent
     * right margin 8 give 204 with includeRightMargin. It returns 0 when the canvas is missing, or
     * when margins are requested but the canvas has no layout params.
     */
    public int getStudentVideoWidth(boolean includeRightMargin, boolean includeLeftMargin) {
        if (mStudentVideoCanvas == null) return 0;

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mStudentVideoCanvas.getLayoutParams();
        if (params == null && (includeRightMargin || includeLeftMargin)) return 0;

        int width;
        // Without layout params, the measured width is used, which is 0 before layout.
        if (params == null) {
            width = mStudentVideoCanvas.getWidth();
        } else {
            width = params.width;
            if (includeRightMargin) width += params.rightMargin;
            if (includeLeftMargin) width += params.leftMargin;

            ViewParent parent = mStudentVideoCanvas.getParent();
            if (parent != null) {
                if (parent instanceof FrameLayout) {
                    FrameLayout layout = (FrameLayout)parent;
                    if (layout.getLayoutParams() != null) {
                        if (layout.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                            FrameLayout.LayoutParams parentParams = (FrameLayout.LayoutParams) layout.getLayoutParams();
                            if (parentParams != null) {
                                if (includeRightMargin) width += parentParams.rightMargin;
                                if (includeLeftMargin) width += parentParams.leftMargin;
                            }
                        }
                    }
                }
            }
        }

        return width;
    }
}
