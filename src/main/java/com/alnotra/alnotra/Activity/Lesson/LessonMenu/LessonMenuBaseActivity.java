/*
 * Base for the lesson menu pop-up activities. A subclass sets its layout and then calls initViews,
 * which binds the root and progress bar, wires the close button to dismiss, and plays an
 * overshooting entry animation once per instance. dismiss plays an anticipating exit animation on
 * the root, and only when that animation ends does it hide the root and call finish, whose
 * override applies the close transition. A short back-key release also goes through dismiss.
 * initViews must run after setContentView, because it looks up views by id.
 */
package com.alnotra.alnotra.Activity.Lesson.LessonMenu;

import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ProgressBar;

import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.R;

public class LessonMenuBaseActivity extends CustomActivity {

    protected ProgressBar mProgressBar;
    protected View mRootView;

    /**
     * Set after the first entry animation, so later initViews calls on the same instance do not
     * replay it.
     */
    protected boolean mIsAlReadyPopUpAnimated;

    protected void initViews(){
        mRootView = findViewById(R.id.lessonMenu_layout_root);
        mProgressBar = findViewById(R.id.lessonMenu_progress);

        findViewById(R.id.lessonMenu_button_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Pop-up animation runs only once
        if( ! mIsAlReadyPopUpAnimated ) {
            Animation popUpAnimation = AnimationUtils.loadAnimation(this, R.anim.popup_open_enter);
            popUpAnimation.setInterpolator(new OvershootInterpolator());
            // Waits 200 ms before the overshoot entry begins.
            popUpAnimation.setStartOffset(200);
            mRootView.startAnimation(popUpAnimation);
            mIsAlReadyPopUpAnimated = true;
        }
    }

    protected void dismiss() {
        // Until initViews has set mRootView, this does nothing and the activity stays open.
        if( mRootView != null ) {
            Animation popDownAnimation = AnimationUtils.loadAnimation(this, R.anim.popup_close_exit);
            popDownAnimation.setInterpolator(new AnticipateInterpolator());
            popDownAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // finish waits for the end of the animation so the exit is visible, and the
                    // root is hidden first so it is not drawn again in its resting state before
                    // closing.
                    mRootView.setVisibility(View.GONE);
                    finish();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mRootView.startAnimation(popDownAnimation);
        }
    }

    /**
     * Only a short press counts: pressed at 1000 ms and released at 1350 ms gives 350, which
     * dismisses; 450 goes to super. Returning true consumes the key.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // backボタンの処理
        if (keyCode == KeyEvent.KEYCODE_BACK && (event.getEventTime() - event.getDownTime()) < 400) {

            dismiss();

            return true;

        } else {
            return super.onKeyUp( keyCode, event );
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so this enter/exit animation pair replaces the default
        // transition for the closing activity.
        overridePendingTransition(R.anim.popup_close_enter, R.anim.alpha_exit);
    }

    @Override
    public void initAllowedOrientation(){
        // Unspecified
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
