/*
 * Starts looping two-phase bounce animations on a view in three variants: vertical, right and
 * left. Each method loads an "up" and a "down" animation resource and links them through
 * listeners, so the end of one phase starts the other, giving an endless ping-pong. Visibility is
 * checked at each phase end. Once the view is not VISIBLE the chain stops, and making the view
 * visible again does not resume it, so the method must be called again to restart the loop.
 */
package com.alnotra.alnotra.Util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.alnotra.alnotra.R;

public class AppAnimationUtils {

    /**
     * Both Animation objects are created once per call and reused for every cycle. The listeners
     * capture them as final locals so each phase can restart the other.
     */
    public static void startBounceAnimation(final Context context, final View targetView) {

        final Animation bounceAnimation1 = AnimationUtils.loadAnimation(context, R.anim.bounce_up);
        final Animation bounceAnimation2 = AnimationUtils.loadAnimation(context, R.anim.bounce_down);

        bounceAnimation1.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // The loop continues only while the view is VISIBLE; INVISIBLE or GONE ends it at
                // this point.
                if (targetView.getVisibility() == View.VISIBLE) {
                    targetView.startAnimation(bounceAnimation2);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        bounceAnimation2.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // The second phase hands back to the first under the same visibility check, so the
                // loop can stop after either phase.
                if (targetView.getVisibility() == View.VISIBLE) {
                    targetView.startAnimation(bounceAnimation1);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // setAnimation attaches the first phase instead of forcing an immediate start as
        // startAnimation does. Playback begins on the first frame the view draws with it attached.
        targetView.setAnimation(bounceAnimation1);
    }

    /**
     * Same up/down chain as startBounceAnimation, but it loads the right-hand bounce resources.
     */
    public static void startRightBounceAnimation(final Context context, final View targetView) {

        final Animation bounceAnimation1 = AnimationUtils.loadAnimation(context, R.anim.bounce_right_up);
        final Animation bounceAnimation2 = AnimationUtils.loadAnimation(context, R.anim.bounce_right_down);

        bounceAnimation1.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                if (targetView.getVisibility() == View.VISIBLE) {
                    targetView.startAnimation(bounceAnimation2);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        bounceAnimation2.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                if (targetView.getVisibility() == View.VISIBLE) {
                    targetView.startAnimation(bounceAnimation1);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        targetView.setAnimation(bounceAnimation1);
    }

    /**
     * Same chain again with the left-hand bounce resources; the three methods differ only in the
     * animation resources they load.
     */
    public static void startLeftBounceAnimation(final Context context, final View targetView) {

        final Animation bounceAnimation1 = AnimationUtils.loadAnimation(context, R.anim.bounce_left_up);
        final Animation bounceAnimation2 = AnimationUtils.loadAnimation(context, R.anim.bounce_left_down);

        bounceAnimation1.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                if (targetView.getVisibility() == View.VISIBLE) {
                    targetView.startAnimation(bounceAnimation2);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        bounceAnimation2.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                if (targetView.getVisibility() == View.VISIBLE) {
                    targetView.startAnimation(bounceAnimation1);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        targetView.setAnimation(bounceAnimation1);
    }
}
