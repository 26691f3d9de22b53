/*
 * Full-screen fragment shell that wraps a subclass's content view and animates it in and out,
 * either zooming from a tapped item's snapshot or with XML enter and exit animations.
 * setTransitionItemImageView captures the snapshot and its screen position. onCreateView builds
 * the shell and calls initViews, initActionBar and init; initTransitionAnimation then defers
 * startShowAnimation until layout is measured. startDismissAnimation plays the reverse and then
 * runs the caller's runnable, and mIsAnimating, shared by both, blocks dismissal while set. A
 * ListView passed to setScrollableView gets a listener that requests the next page near the list
 * end and toggles a top button.
 */
package com.alnotra.alnotra.curation;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import com.google.android.material.snackbar.Snackbar;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.ImageUtils;
import com.alnotra.alnotra.Util.ScreenUtils;

/**
 * Hooks such as initViews, init, reload, fetchNextPage, showTopButton and hideTopButton do nothing
 * here, and onPushBackKey returns false, leaving the behaviour to subclasses that override them.
 */
public class LowerFragment extends BaseFragment {

    /**
     * Completion hooks for fetchNextPage; the scroll listener passes null, so implementations may
     * receive a callback or none.
     */
    public interface NextPageCallback {
        void error();

        void finish();
    }

    /**
     * Call before the show animation runs: the snapshot bitmap and absolute position drive the
     * zoom in startShowAnimation and startDismissAnimation, and if either is null both fall back
     * to the XML animations.
     */
    @Override
    public void setTransitionItemImageView(Activity context, View targetImageView) {
        mStartViewPosition = ScreenUtils.getAbsoluteViewPosition(context, targetImageView);
        mTransitionItemImage = ImageUtils.createViewImage(targetImageView);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The shell layout supplies the root container, shadow, snapshot image and animated
        // background that every animation method below drives; the subclass content is added
        // inside container_root.
        View rootView = inflater.inflate(R.layout.fragment_base_lower, container, false);
        mRootContainerView = rootView.findViewById(R.id.container_root);
        mShadowView = rootView.findViewById(R.id.shadowView);
        mTransitionItemImageView = rootView.findViewById(R.id.transitionItemImageView);
        mAnimateBackground = rootView.findViewById(R.id.animateBackgroundView);

        // Subclasses return their content from initViews; it is added to the root container and
        // searched for actionBar_container and shadow_bottom, either of which may be absent.
        final View childView = initViews(inflater, mRootContainerView, savedInstanceState);

        mRootContainerView.addView(childView);

        // Registering a listener makes the container clickable, so taps on its empty areas are
        // consumed here rather than reaching views behind the fragment.
        mRootContainerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // The snapshot is null here unless setTransitionItemImageView ran first;
        // startShowAnimation sets it again before using it.
        mTransitionItemImageView.setImageBitmap(mTransitionItemImage);

        mActionBarContainer = childView.findViewById(R.id.actionBar_container);
        mShadowBottom = childView.findViewById(R.id.shadow_bottom);
        initActionBar(mActionBarContainer);
        init();

        // Runs last, after the content and action bar are set up, and hides the shell views until
        // the show animation starts.
        initTransitionAnimation();

        Log.d("TAG", "onCreateView: " + this.getClass().getSimpleName());

        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("TAG", "onResume: " + this.getClass().getSimpleName());
    }

    @Override
    protected View initViews(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d("TAG", "initViews: " + this.getClass().getSimpleName());
        return null;
    }

    @Override
    protected void initActionBar(@Nullable ViewGroup actionBarContainer) {
        Log.d("TAG", "initActionBar: " + this.getClass().getSimpleName());
        // Content without an actionBar_container skips all action bar wiring, leaving the title
        // and back button fields null.
        if (actionBarContainer == null) {
            return;
        }

        mActionBarTitleView = actionBarContainer.findViewById(R.id.actionBar_textView_title);

        mActionBarBackButton = actionBarContainer.findViewById(R.id.actionBar_button_back);

        if (mActionBarBackButton != null) {
            mActionBarBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // onPushBackKey returns true when the subclass handled back itself; only
                    // otherwise is the activity callback asked to go back, and nothing happens if
                    // that callback is unset.
                    if (!onPushBackKey()) {
                        if (mMainActivityCallback != null) {
                            mMainActivityCallback.backFragment(1, true);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void initTransitionAnimation() {
        Log.d("TAG", "initTransitionAnimation: " + this.getClass().getSimpleName());
        if (mRootContainerView == null) {
            return;
        }

        // When enabled, all four views start hidden and mIsAnimating is set, so
        // startDismissAnimation is ignored until the show animation ends.
        if (mEnabledTransitionAnimation) {
            mIsAnimating = true;

            mRootContainerView.setVisibility(View.INVISIBLE);
            mTransitionItemImageView.setVisibility(View.INVISIBLE);
            mShadowView.setVisibility(View.INVISIBLE);
            mAnimateBackground.setVisibility(View.INVISIBLE);

            // Start the show animation once the layout has been measured, then stop listening
            mRootContainerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Waiting for layout matters because startShowAnimation divides by the root
                    // container's width and height, which are zero before measurement; removing
                    // the listener keeps later layouts from replaying the animation.
                    startShowAnimation();

                    if (mRootContainerView != null) {
                        if (mRootContainerView.getViewTreeObserver() != null) {
                            mRootContainerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                }
            });
        } else {
            // Without the transition the content appears at once and mIsAnimating stays false, so
            // dismissal is not blocked.
            mRootContainerView.setVisibility(View.VISIBLE);
            mTransitionItemImageView.setVisibility(View.INVISIBLE);
            mShadowView.setVisibility(View.INVISIBLE);
            mAnimateBackground.setVisibility(View.INVISIBLE);
        }
    }

    private void startShowAnimation() {
        Log.d("TAG", "startShowAnimation: " + this.getClass().getSimpleName());
        // The 50 ms delay is posted to a Handler on the calling thread's looper; by the time it
        // runs the fragment may be detached or its view gone, hence the checks below.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LinearOutSlowInInterpolator linearOutSlowInInterpolator = new LinearOutSlowInInterpolator();
                FastOutLinearInInterpolator fastOutLinearInInterpolator = new FastOutLinearInInterpolator();

                if (getActivity() == null) {
                    return;
                }

                if (mRootContainerView == null) {
                    return;
                }

                Log.d("TAG", "startShowAnimation");

                mRootContainerView.setVisibility(View.VISIBLE);
                mShadowView.setVisibility(View.VISIBLE);

                // Zoom only when both the snapshot and its position are known; otherwise the else
                // branch plays the XML enter animation.
                if (mStartViewPosition != null && mTransitionItemImage != null) {
                    mTransitionItemImageView.setVisibility(View.VISIBLE);
                    mAnimateBackground.setVisibility(View.VISIBLE);
                    mTransitionItemImageView.setImageBitmap(mTransitionItemImage);

                    // Start scales make the container match the snapshot: a 270 by 480 snapshot
                    // over a 1080 by 1920 container gives 0.25 on both axes, growing to 1 over 250
                    // ms.
                    final float fromXScale = mTransitionItemImage.getWidth() / (float) mRootContainerView.getWidth();
                    final float fromYScale = mTransitionItemImage.getHeight() / (float) mRootContainerView.getHeight();

                    // Without pivot arguments the scale pivots on the container's top-left corner,
                    // which the translation moves from the snapshot's absolute x and y to 0, so
                    // the container grows out of the tapped item's place.
                    ScaleAnimation scaleAnimation = new ScaleAnimation(fromXScale, 1, fromYScale, 1);
                    scaleAnimation.setInterpolator(linearOutSlowInInterpolator);
                    scaleAnimation.setDuration(250);

                    TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, mStartViewPosition[0], Animation.ABSOLUTE, 0,
                            Animation.ABSOLUTE, mStartViewPosition[1], Animation.ABSOLUTE, 0);
                    translateAnimation.setDuration(250);
                    translateAnimation.setInterpolator(linearOutSlowInInterpolator);

                    // Content fades in within the first 75 ms of the 250 ms zoom, so most of the
                    // motion shows it fully opaque.
                    AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
                    alphaAnimation.setInterpolator(linearOutSlowInInterpolator);
                    alphaAnimation.setDuration(75);

                    // Passing false lets each child keep its own interpolator and duration.
                    AnimationSet animationSet = new AnimationSet(false);
                    animationSet.addAnimation(scaleAnimation);
                    animationSet.addAnimation(translateAnimation);
                    animationSet.addAnimation(alphaAnimation);

                    animationSet.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Clearing the flag lets startDismissAnimation run.
                            mIsAnimating = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    mRootContainerView.startAnimation(animationSet);

                    // The snapshot view grows by container width over its own width on both axes,
                    // keeping its aspect ratio (1080 over 270 gives 4), follows the same
                    // translation and fades out in 75 ms while the content fades in.
                    final float fromYScale2 = (float) mRootContainerView.getWidth() / (float) mTransitionItemImageView.getWidth();

                    ScaleAnimation scaleAnimation2 = new ScaleAnimation(1, fromYScale2, 1, fromYScale2);
                    scaleAnimation2.setInterpolator(linearOutSlowInInterpolator);
                    scaleAnimation2.setDuration(250);

                    AlphaAnimation alphaAnimation2 = new AlphaAnimation(1, 0);
                    alphaAnimation2.setInterpolator(fastOutLinearInInterpolator);
                    alphaAnimation2.setDuration(75);

                    AnimationSet animationSet2 = new AnimationSet(false);
                    animationSet2.addAnimation(scaleAnimation2);
                    animationSet2.addAnimation(translateAnimation);
                    animationSet2.addAnimation(alphaAnimation2);

                    mTransitionItemImageView.startAnimation(animationSet2);

                    // The background repeats the container's scale and translation with no alpha
                    // animation, so it tracks the container's bounds at its own opacity
                    // throughout.
                    AnimationSet animationSet3 = new AnimationSet(false);
                    animationSet3.addAnimation(scaleAnimation);
                    animationSet3.addAnimation(translateAnimation);

                    mAnimateBackground.startAnimation(animationSet3);

                    // The shadow fades in over the full 250 ms, as it also does in the XML branch.
                    AlphaAnimation shadowAlphaAnimation = new AlphaAnimation(0, 1);
                    shadowAlphaAnimation.setDuration(250);
                    shadowAlphaAnimation.setInterpolator(linearOutSlowInInterpolator);

                    mShadowView.startAnimation(shadowAlphaAnimation);
                } else {
                    // Hides the snapshot views so only the XML enter animation and the shadow fade
                    // are seen.
                    mTransitionItemImageView.setVisibility(View.INVISIBLE);
                    mAnimateBackground.setVisibility(View.INVISIBLE);

                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.activity_open_enter);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mIsAnimating = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    mRootContainerView.startAnimation(animation);

                    AlphaAnimation shadowAlphaAnimation = new AlphaAnimation(0, 1);
                    shadowAlphaAnimation.setDuration(250);
                    shadowAlphaAnimation.setInterpolator(linearOutSlowInInterpolator);

                    mShadowView.startAnimation(shadowAlphaAnimation);
                }
            }
        }, 50);
    }

    @Override
    public void startDismissAnimation(final Runnable onFinishRunnable) {
        // While mIsAnimating is set, by the show animation or by an earlier dismissal, which never
        // clears it, the call returns without running onFinishRunnable; callers can check
        // isAnimating beforehand.
        if (mIsAnimating) {
            return;
        }

        // With the transition disabled or any shell view missing, the runnable runs at once with
        // no animation.
        if (!mEnabledTransitionAnimation || mRootContainerView == null || mShadowView == null || mTransitionItemImageView == null || mAnimateBackground == null) {
            Log.d("TAG", "disable animation");
            if (onFinishRunnable != null) {
                onFinishRunnable.run();
            }
            return;
        }

        LinearOutSlowInInterpolator linearOutSlowInInterpolator = new LinearOutSlowInInterpolator();
        FastOutLinearInInterpolator fastOutLinearInInterpolator = new FastOutLinearInInterpolator();

        // A detached fragment returns here without running onFinishRunnable and without setting
        // mIsAnimating.
        if (getActivity() == null) {
            return;
        }

        mIsAnimating = true;

        Log.d("TAG", "startDismissAnimation");

        if (mStartViewPosition != null && mTransitionItemImage != null) {
            // Same ratios as the show animation but reversed: the container shrinks from 1 to the
            // snapshot size while translating from 0 back to the snapshot's absolute position.
            final float fromXScale = mTransitionItemImage.getWidth() / (float) mRootContainerView.getWidth();
            final float fromYScale = mTransitionItemImage.getHeight() / (float) mRootContainerView.getHeight();

            ScaleAnimation scaleAnimation = new ScaleAnimation(1, fromXScale, 1, fromYScale);
            scaleAnimation.setInterpolator(linearOutSlowInInterpolator);
            scaleAnimation.setDuration(250);

            TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, mStartViewPosition[0],
                    Animation.ABSOLUTE, 0, Animation.ABSOLUTE, mStartViewPosition[1]);
            translateAnimation.setInterpolator(linearOutSlowInInterpolator);
            translateAnimation.setDuration(250);

            // Content fades out within the first 75 ms, on the fast-out curve, while the shrink
            // continues for 250 ms.
            AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
            alphaAnimation.setInterpolator(fastOutLinearInInterpolator);
            alphaAnimation.setDuration(75);

            AnimationSet rootAnimationSet = new AnimationSet(false);
            rootAnimationSet.addAnimation(scaleAnimation);
            rootAnimationSet.addAnimation(translateAnimation);
            rootAnimationSet.addAnimation(alphaAnimation);

            rootAnimationSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Views are hidden before the runnable runs because the animation does not
                    // keep its end state, and the content would otherwise snap back to full size.
                    mRootContainerView.setVisibility(View.INVISIBLE);
                    mTransitionItemImageView.setVisibility(View.INVISIBLE);
                    mShadowView.setVisibility(View.INVISIBLE);
                    mAnimateBackground.setVisibility(View.INVISIBLE);

                    if (onFinishRunnable != null) {
                        onFinishRunnable.run();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            mRootContainerView.startAnimation(rootAnimationSet);

            // Reverse of the show animation's snapshot zoom: it starts at container width over
            // snapshot view width, for example 4, and ends at 1, with no alpha change.
            final float fromYScale2 = (float) mRootContainerView.getWidth() / (float) mTransitionItemImageView.getWidth();

            ScaleAnimation scaleAnimation2 = new ScaleAnimation(fromYScale2, 1, fromYScale2, 1);
            scaleAnimation2.setInterpolator(linearOutSlowInInterpolator);
            scaleAnimation2.setDuration(250);

            AnimationSet animationSet2 = new AnimationSet(false);
            animationSet2.addAnimation(scaleAnimation2);
            animationSet2.addAnimation(translateAnimation);

            mTransitionItemImageView.startAnimation(animationSet2);

            AnimationSet animationSet3 = new AnimationSet(false);
            animationSet3.addAnimation(scaleAnimation);
            animationSet3.addAnimation(translateAnimation);

            mAnimateBackground.startAnimation(animationSet3);

            AlphaAnimation shadowAlphaAnimation = new AlphaAnimation(1, 0);
            shadowAlphaAnimation.setDuration(250);
            shadowAlphaAnimation.setInterpolator(linearOutSlowInInterpolator);

            mShadowView.startAnimation(shadowAlphaAnimation);
        } else {
            // XML exit animation is used when no snapshot or position is available, for example
            // after clearTransitionImage.
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.activity_close_exit);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mRootContainerView.setVisibility(View.INVISIBLE);
                    mShadowView.setVisibility(View.INVISIBLE);

                    if (onFinishRunnable != null) {
                        onFinishRunnable.run();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            mRootContainerView.startAnimation(animation);

            AlphaAnimation shadowAlphaAnimation = new AlphaAnimation(1, 0);
            shadowAlphaAnimation.setDuration(250);
            shadowAlphaAnimation.setInterpolator(linearOutSlowInInterpolator);

            mShadowView.startAnimation(shadowAlphaAnimation);
        }
    }

    @Override
    public void hideFragment() {
        // Call only after onCreateView has assigned the shell views; GONE, unlike INVISIBLE, also
        // removes them from layout.
        mRootContainerView.setVisibility(View.GONE);
        mTransitionItemImageView.setVisibility(View.GONE);
        mShadowView.setVisibility(View.GONE);
        mAnimateBackground.setVisibility(View.GONE);
    }

    @Override
    public void clearTransitionImage() {
        // Dropping the bitmap makes a later startDismissAnimation use the XML exit animation
        // instead of zooming back to the item.
        mTransitionItemImage = null;
        mTransitionItemImageView.setVisibility(View.INVISIBLE);
        mAnimateBackground.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onPushBackKey() {
        return false;
    }

    @Override
    protected void init() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a result carrying need_reload set to true triggers reload, which does nothing
        // unless a subclass overrides it; null data or a missing extra leaves the fragment as it
        // is.
        if (data != null && data.getBooleanExtra("need_reload", false)) {
            reload();
        }
    }

    @Override
    protected void setScrollableView(ViewGroup scrollableView) {
        this.mScrollableView = scrollableView;
        // Only a ListView receives the paging and top-button listener; any other container is just
        // stored.
        if (scrollableView instanceof ListView) {
            ((ListView) scrollableView).setOnScrollListener(mListViewScrollListener);
        }
    }

    protected AbsListView.OnScrollListener mListViewScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Load the next page when the list is within three items of its end
            if (firstVisibleItem + visibleItemCount > totalItemCount - 3) {
                // For example, 20 items with the first visible at 15 and 4 visible gives 19 > 17
                // and fires; this runs on every scroll callback while near the end and whenever
                // the whole list is visible, empty included, so fetchNextPage receives repeated
                // calls with a null callback.
                fetchNextPage(null);
            }

            // With the default threshold of 1, the top button shows once the first visible item
            // index reaches 2.
            if (firstVisibleItem > mShowTopButtonItemCount) {
                showTopButton();
            } else {
                hideTopButton();
            }
        }
    };

    /**
     * Does nothing here; the callback may be null, as the scroll listener passes.
     */
    public void fetchNextPage(final @Nullable NextPageCallback callback) {

    }

    @Override
    public void showTopButton() {

    }

    @Override
    public void hideTopButton() {

    }

    @Override
    public void onScroll() {

    }

    @Override
    public void setEnabledTransitionAnimation(boolean enabledTransitionAnimation) {
        // Read by initTransitionAnimation during onCreateView and by startDismissAnimation, so it
        // must be set before the view is created to skip the show animation.
        this.mEnabledTransitionAnimation = enabledTransitionAnimation;
    }

    @Override
    public boolean isAnimating() {
        return mIsAnimating;
    }

    public void showSnackBar(int messageResId, int duration) {
        // Requires the shell view to exist; the snackbar's own snackbar_text view is recoloured
        // white before showing.
        Snackbar snackbar = Snackbar.make(mRootContainerView, messageResId, duration);
        View view = snackbar.getView();
        TextView textView = view.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    public void hideActionBar(boolean isHide) {
        // Null checks allow content without an action bar or bottom shadow.
        if (mActionBarContainer != null) {
            mActionBarContainer.setVisibility(isHide ? View.GONE : View.VISIBLE);
        }

        if (mShadowBottom != null) {
            mShadowBottom.setVisibility(isHide ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Index the first visible list item must exceed before showTopButton is called.
     */
    protected int mShowTopButtonItemCount = 1;

    protected ImageView mTransitionItemImageView;
    protected View mAnimateBackground;
    protected View mShadowView;
    protected View mActionBarBackButton;
    protected ViewGroup mActionBarContainer;
    protected TextView mActionBarTitleView;
    protected ViewGroup mRootContainerView;
    protected ViewGroup mScrollableView;

    private View mShadowBottom;

    /**
     * Absolute pixel offsets, [0] as x and [1] as y, used as the translation start of the show
     * zoom and the end of the dismiss zoom.
     */
    private int[] mStartViewPosition = null;
    /**
     * Snapshot of the tapped item; null selects the XML animations.
     */
    private Bitmap mTransitionItemImage = null;

    /**
     * Set by initTransitionAnimation and startDismissAnimation, and cleared only when the show
     * animation ends.
     */
    protected boolean mIsAnimating = false;

    /**
     * Defaults to true, so the show animation runs unless it is disabled before onCreateView.
     */
    protected boolean mEnabledTransitionAnimation = true;
}
