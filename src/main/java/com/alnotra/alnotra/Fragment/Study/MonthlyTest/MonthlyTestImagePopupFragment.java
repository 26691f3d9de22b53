/*
 * Runs a popup that loads one image from a URL and lets the user drag it with one finger and pinch
 * to zoom. Both gestures work by rewriting the ImageView's FrameLayout margins and size. Each
 * touch on the container goes first to a ScaleGestureDetector and then, unless a pinch is in
 * progress, to a GestureDetector; this fragment is the listener for both. The container starts
 * invisible: callers use loadImage and show, and close fades it out. Flags for loading, scaling
 * and closing decide which touches are handled and what isShowing reports.
 */
package com.alnotra.alnotra.Fragment.Study.MonthlyTest;

import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;

import org.json.JSONObject;

public class MonthlyTestImagePopupFragment extends Fragment implements GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener {

    private View mContainerView;
    private ImageView mImageView;
    private View mImageMaxSizeView;
    private View mHintView;
    private GestureDetector mGesture;
    private ScaleGestureDetector mScaleGesture;
    /**
     * Focus point of the previous scale step, so each onScale step can pan by how far the pinch
     * center moved. onScaleBegin sets it before the first onScale reads it.
     */
    private Point mPrevCenter;

    /**
     * Set by loadImage and cleared only by the load's finish callback. While it is true, touches
     * are ignored.
     */
    private boolean mIsLoading;
    /**
     * True between onScaleBegin and onScaleEnd. During a pinch it keeps the GestureDetector from
     * seeing events.
     */
    private boolean mIsOnScaling;
    private boolean mIsOnScaled;
    /**
     * True while the fade-out runs, so isShowing still reports the popup as shown until the
     * container is really hidden.
     */
    private boolean mIsClosing;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_monthly_test_image_popup, container, false);

        mContainerView = rootView.findViewById(R.id.monthly_popup_view_container);
        mImageView = rootView.findViewById(R.id.monthly_popup_imageView_image);
        mImageMaxSizeView = rootView.findViewById(R.id.monthly_popup_view_imageMaxSize);
        mHintView = rootView.findViewById(R.id.monthly_popup_view_hint);

        // Set close button
        View closeButton = rootView.findViewById(R.id.monthly_popup_button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        mGesture = new GestureDetector(getActivity(), this);
        mScaleGesture = new ScaleGestureDetector(getActivity(), this);
        mContainerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Returning false lets the event pass on, so no drag or zoom can change the layout
                // before the image has loaded or while the popup is hidden.
                if (mIsLoading || mContainerView.getVisibility() == View.INVISIBLE) {
                    return false;
                }

                // The first touch after an image is shown fades the hint out. The hint becomes
                // INVISIBLE only when the animation ends.
                if (event.getAction() == MotionEvent.ACTION_DOWN && mHintView.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_exit);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}
                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mHintView.setVisibility(View.INVISIBLE);
                        }
                    });
                    mHintView.startAnimation(animation);
                }

                // The scale detector always sees the event first, so it can detect a second
                // finger. The early return while scaling stops the GestureDetector from also
                // reading the two-finger movement as a scroll.
                boolean scaleRetVal = mScaleGesture.onTouchEvent(event);

                // mGesture event처리를 건너 뛰기 위해 리턴 처리.
                if (mIsOnScaling) {
                    return scaleRetVal;
                }

                boolean gestureRetVal = mGesture.onTouchEvent(event);

                // mIsLoading is already known to be false here, so every ACTION_UP that gets this
                // far is reported as handled.
                if (!mIsLoading && event.getAction() == MotionEvent.ACTION_UP) {
                    Log.d("alnotra", "ACTION_UP");
                    return true;
                }

                return gestureRetVal;
            }
        });

        mContainerView.setVisibility(View.INVISIBLE);

        return rootView;
    }

    public void loadImage(String imageUrl) {
        // Puts the image box back to the exact bounds of mImageMaxSizeView, which undoes any
        // earlier drag or zoom. This needs a finished layout, because before layout those getters
        // return 0. CENTER shows the loading drawable at its natural size.
        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) mImageView.getLayoutParams();
        param.leftMargin = mImageMaxSizeView.getLeft();
        param.topMargin = mImageMaxSizeView.getTop();
        param.width = mImageMaxSizeView.getWidth();
        param.height = mImageMaxSizeView.getHeight();
        mImageView.setScaleType(ImageView.ScaleType.CENTER);
        mImageView.setLayoutParams(param);

        // No touches are handled from here until finish runs. If the URL is null or the load calls
        // error, nothing clears the flag.
        mIsLoading = true;
        mHintView.setVisibility(View.VISIBLE);
        if (mImageView != null && imageUrl != null) {
            NetworkHelper.loadImageByPicasso(imageUrl, mImageView, R.drawable.img_loading, R.drawable.img_no_image, new NetworkHelper.NetworkCallback() {
                @Override
                public void finish(JSONObject response) {
                    mIsLoading = false;
                    // Once the image has loaded, FIT_CENTER makes it fill the box, and drag and
                    // zoom then move and resize that box.
                    mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }

                @Override
                public void error(String title, String alert) {

                }
            });
        }
    }

    /**
     * Image를 화면에 표시해준다.
     */
    public void show() {
        // Acts only while the container is hidden, so calling it again does not restart the
        // fade-in.
        if (mContainerView.getVisibility() == View.INVISIBLE) {
            mContainerView.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_enter);
            mContainerView.startAnimation(animation);
        }
    }

    public void close() {
        // Acts only while the container is visible. mIsClosing covers the time between starting
        // the fade-out and hiding the container.
        if (mContainerView.getVisibility() == View.VISIBLE) {
            mIsClosing = true;
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_exit);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}
                @Override
                public void onAnimationRepeat(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) {
                    mContainerView.setVisibility(View.INVISIBLE);
                    mIsClosing = false;
                }
            });
            mContainerView.startAnimation(animation);
        }
    }

    public boolean isShowing() {
        return mContainerView.getVisibility() == View.VISIBLE || mIsClosing;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true from onDown makes the GestureDetector go on to deliver the scroll events
        // that follow.
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) mImageView.getLayoutParams();
        // distanceX is the previous position minus the current one, so subtracting it moves the
        // image with the finger. For example, a finger moving 10 px right gives distanceX = -10,
        // and leftMargin grows by 10.
        param.setMargins((int) (param.leftMargin - distanceX), (int) (param.topMargin - distanceY), 0, 0);
        mImageView.setLayoutParams(param);
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (mIsOnScaled) {
            mIsOnScaled = false;
        }

        return true;
    }

    /**
     * Each step multiplies the current size by the step's factor, so the steps add up over the
     * pinch. The margins move by minus half the growth, which keeps the image center in place,
     * plus the focus movement since the last step. Example: width 400 and factor 1.5 give 600, and
     * -(600-400)/2 = -100. If the focus also moved 20 px right, leftMargin changes by -80.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        Log.d("alnotra", "onScale : (" + detector.getScaleFactor() + ")");

        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) mImageView.getLayoutParams();

        int preWidth = param.width;
        int preHeight = param.height;

        param.width = (int) (param.width * detector.getScaleFactor());
        param.height = (int) (param.height * detector.getScaleFactor());

        int centerXMoveOriginWidth = -(param.width - preWidth) / 2;
        int centerYMoveOriginWidth = -(param.height - preHeight) / 2;

        int centerXMove = (int) detector.getFocusX() - mPrevCenter.x;
        int centerYMove = (int) detector.getFocusY() - mPrevCenter.y;

        centerXMove = centerXMoveOriginWidth + centerXMove;
        centerYMove = centerYMoveOriginWidth + centerYMove;

        param.setMargins(param.leftMargin + centerXMove, param.topMargin + centerYMove, 0, 0);
        // Stores this step's focus point so the next step pans only by the new movement.
        mPrevCenter = new Point((int) detector.getFocusX(), (int) detector.getFocusY());

        mImageView.setLayoutParams(param);
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        mPrevCenter = new Point((int) detector.getFocusX(), (int) detector.getFocusY());
        mIsOnScaling = true;
        return true;

    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        mIsOnScaling = false;
        // Set when a pinch ends and cleared again by a fling.
        mIsOnScaled = true;
    }
}
