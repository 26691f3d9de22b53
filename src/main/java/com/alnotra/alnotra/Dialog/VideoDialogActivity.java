/*
 * Plays one supplementary video from the server with ExoPlayer in a dialog-style screen that can
 * switch to full screen. onCreate converts the portrait margins to pixels, wires the views and
 * creates the player in initViews. It then prepares the video paused in loadVideo, so initViews
 * must come first. The full-screen toggle requests a landscape or portrait orientation and changes
 * the system bars. When the resulting change reaches onConfigurationChanged, setVideoView resizes
 * the player and its containers after the next layout pass. The player is paused in onPause and
 * released and cleared in onDestroy.
 */
package com.alnotra.alnotra.Dialog;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.Activity.TranslucentActivity;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Model.User;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.ScreenUtils;

public class VideoDialogActivity extends TranslucentActivity {
    private PlayerView mVideoView;
    /**
     * Null after releaseMedia, which pauseMedia and releaseMedia check before use.
     */
    private ExoPlayer mExoPlayer;
    private View mBtnFullScreen;
    private View mPlayerContainer, mDialogLayoutContainer;
    /**
     * The full-screen toggle state, mirrored in the selected state of the full-screen button.
     */
    private boolean mIsFullScreen;
    private View mCloseButton;

    /**
     * Portrait margins of 20dp on top and 30dp on each side, converted with ScreenUtils.dipToPixel
     * and truncated to int. Landscape uses zero margins instead.
     */
    private int marginTop, marginRight, marginLeft;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_dialog);

        marginTop = (int) ScreenUtils.dipToPixel(this, 20);
        marginLeft = (int) ScreenUtils.dipToPixel(this, 30);
        marginRight = (int) ScreenUtils.dipToPixel(this, 30);

        initViews();
        loadVideo();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // Checks the orientation of the screen
        super.onConfigurationChanged(newConfig);

        // Writes the new orientation into the resources' configuration, so later reads through
        // getResources() see it.
        this.getResources().getConfiguration().orientation = newConfig.orientation;
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // The resize waits for the next global layout, and the listener removes itself so it
            // runs once per change.
            mVideoView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener(){
                        @Override
                        public void onGlobalLayout() {
                            setVideoView(newConfig.orientation);
                            mVideoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });

        } else {
            mVideoView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener(){
                        @Override
                        public void onGlobalLayout() {
                            Point screen_resolution = new Point(0, 0);
                            Display display = getWindowManager().getDefaultDisplay();
                            display.getRealSize(screen_resolution);
                            setVideoView(newConfig.orientation);
                            mVideoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
        }
    }

    /**
     * In portrait the views wrap their content, the container gets its margins and the close
     * button shows. In landscape everything fills the parent with no margins, and the close button
     * is gone.
     */
    private void setVideoView(int orientation) {
        // Only FrameLayout params are resized; with any other params type the video view keeps its
        // size.
        if(mVideoView.getLayoutParams() != null && mVideoView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mVideoView.getLayoutParams();
            if(orientation == Configuration.ORIENTATION_PORTRAIT) {
                layoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            } else {
                layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
                layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            }
            mVideoView.setLayoutParams(layoutParams);
        }

        mCloseButton.setVisibility(orientation == Configuration.ORIENTATION_PORTRAIT ? View.VISIBLE : View.GONE);

        // Both containers must have FrameLayout params, or neither is changed. Their params are
        // edited in place and not passed back through setLayoutParams.
        if(mPlayerContainer.getLayoutParams() != null && mPlayerContainer.getLayoutParams() instanceof FrameLayout.LayoutParams &&
            mDialogLayoutContainer.getLayoutParams() != null && mDialogLayoutContainer.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams playerContainerlayoutParams = (FrameLayout.LayoutParams) mPlayerContainer.getLayoutParams();
            FrameLayout.LayoutParams dialogLayoutContainerlayoutParams = (FrameLayout.LayoutParams) mDialogLayoutContainer.getLayoutParams();

            if(orientation == Configuration.ORIENTATION_PORTRAIT) {
                playerContainerlayoutParams.setMargins(marginLeft, marginTop, marginRight, 0);
                playerContainerlayoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                playerContainerlayoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                dialogLayoutContainerlayoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                dialogLayoutContainerlayoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            } else {
                playerContainerlayoutParams.setMargins(0, 0, 0, 0);
                playerContainerlayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
                playerContainerlayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
                dialogLayoutContainerlayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
                dialogLayoutContainerlayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            }
        }
    }

    private void initViews() {
        mVideoView = findViewById(R.id.video_view);
        mBtnFullScreen = findViewById(R.id.button_fullScreen);
        mPlayerContainer = findViewById(R.id.player_container);
        mDialogLayoutContainer = findViewById(R.id.dialog_layout_container);

        // The player is attached to the PlayerView before any media is prepared.
        mExoPlayer = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector());
        mVideoView.setPlayer(mExoPlayer);

        mExoPlayer.addListener(new Player.EventListener() {
            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

            }
        });

        mBtnFullScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the state, shows it on the button, then requests the matching orientation.
                mIsFullScreen = !mIsFullScreen;
                v.setSelected(mIsFullScreen);
                setFullScreenVideo(mIsFullScreen);
            }
        });

        mCloseButton = findViewById(R.id.dialog_button_close);
        // Leaves full screen and restores portrait and the system bars before finishing, and
        // reports RESULT_OK to the caller.
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsFullScreen = false;
                mBtnFullScreen.setSelected(mIsFullScreen);
                setFullScreenVideo(mIsFullScreen);
                setResult(RESULT_OK);
                finish();
            }
        });

        // Only one video is loaded, so the previous and next buttons are hidden.
        findViewById(R.id.button_prev).setVisibility(View.GONE);
        findViewById(R.id.button_next).setVisibility(View.GONE);
    }

    private void loadVideo() {
        User currentUser = UserDataManager.getInstance().getUser();
        // The supplement video is the default. Accounts whose type reports isSapuriEveryday get
        // the everyday flow video, and a null user or account type falls back to the default.
        String videoUrl = NetworkHelper.SERVER_BASE + "/user/video/supplement.mp4";
        if(currentUser != null && currentUser.getAccountType() != null && currentUser.getAccountType().isSapuriEveryday()) {
            videoUrl = NetworkHelper.SERVER_BASE + "/user/video/everyday_flow.mp4";
        }

        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "AppName"));

        ExtractorMediaSource mediaSource = new ExtractorMediaSource.Factory(
                dataSourceFactory).createMediaSource(Uri.parse(videoUrl));
        // Preparing starts loading the media, but playWhenReady is false, so playback waits until
        // it is started from the player view.
        mExoPlayer.prepare(mediaSource);
        mExoPlayer.setPlayWhenReady(false);
    }

    /**
     * Clearing the field after release makes later release or pause calls return early.
     */
    private void releaseMedia() {
        if (mExoPlayer == null)
            return;

        mExoPlayer.release();
        mExoPlayer = null;
    }

    /**
     * Stops playback while keeping the position, and does nothing once the player has been
     * released.
     */
    public void pauseMedia() {
        if (mExoPlayer == null)
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mExoPlayer.setPlayWhenReady(false);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps the video from playing while the activity is not in the foreground.
        pauseMedia();
    }

    private void setFullScreenVideo(boolean isFullScreen) {
        mIsFullScreen = isFullScreen;
        if(mIsFullScreen) {
            // Sensor landscape lets the device pick either landscape direction. Immersive sticky
            // hides the navigation and status bars, and a swipe brings them back only for a
            // moment.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            // Returns to sensor portrait and clears the hidden-bar flags.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player's resources when the activity is destroyed.
        releaseMedia();
    }
}
