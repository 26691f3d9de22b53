// Stand-in for android-youtube-player's YouTubePlayerView (its v10 API, which the app uses, is not
// served). A plain stand-in with no video: once attached it is ready (onReady), and its player
// keeps the loaded video, the playing/paused state and the position, tells the listeners
// (onVideoId, onStateChange, onCurrentSecond), and shows the video id and state as text above its
// control bar. The video's length is unknown, so playback never ends by itself.
// Only the members the app calls.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener;

import java.util.ArrayList;
import java.util.List;

public class YouTubePlayerView extends LinearLayout {
    private final TextView mScreen;
    private final PlayerUiController mController;
    private final Player mPlayer = new Player();
    private boolean mReady;
    private boolean mReleased;

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.BLACK);
        mScreen = new TextView(context);
        mScreen.setTextColor(Color.WHITE);
        mScreen.setGravity(Gravity.CENTER);
        addView(mScreen, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        mController = new PlayerUiController(context);
        addView(mController, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mController.mPlayPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer.mPlaying) {
                    mPlayer.pause();
                } else {
                    mPlayer.play();
                }
            }
        });
        mController.mYouTube.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer.mVideoId != null) {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.youtube.com/watch?v=" + mPlayer.mVideoId)));
                }
            }
        });
        mPlayer.show();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(new Runnable() {
            @Override
            public void run() {
                if (!mReady && !mReleased) {
                    mReady = true;
                    for (YouTubePlayerListener listener : new ArrayList<>(mPlayer.mListeners)) {
                        listener.onReady(mPlayer);
                    }
                }
            }
        });
    }

    /** The listener gets onReady when the player is ready, or at once if it already is. */
    public void addYouTubePlayerListener(final YouTubePlayerListener listener) {
        mPlayer.addListener(listener);
        if (mReady) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onReady(mPlayer);
                }
            });
        }
    }

    public PlayerUiController getPlayerUiController() {
        return mController;
    }

    /** Stops the player for good; its listeners are dropped. */
    public void release() {
        mReleased = true;
        mPlayer.mPlaying = false;
        mPlayer.mListeners.clear();
    }

    private final class Player implements YouTubePlayer {
        final List<YouTubePlayerListener> mListeners = new ArrayList<>();
        String mVideoId;
        boolean mPlaying;
        private float mPositionSeconds;
        private long mPlayingSince;

        void show() {
            mScreen.setText(mVideoId == null ? "YouTube" : "YouTube " + mVideoId + (mPlaying ? "  \u25B6" : "  \u275A\u275A"));
            mController.mPlayPause.setImageResource(mPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        }

        private void state(PlayerConstants.PlayerState state) {
            mPlaying = state == PlayerConstants.PlayerState.PLAYING;
            mPlayingSince = SystemClock.uptimeMillis();
            show();
            for (YouTubePlayerListener listener : new ArrayList<>(mListeners)) {
                listener.onStateChange(this, state);
            }
        }

        @Override
        public void loadVideo(String videoId, float startSeconds) {
            if (mReleased) {
                return;
            }
            mVideoId = videoId;
            mPositionSeconds = Math.max(0f, startSeconds);
            for (YouTubePlayerListener listener : new ArrayList<>(mListeners)) {
                listener.onVideoId(this, videoId);
            }
            // Goes straight to PLAYING, while the real player passes through other states, such as
            // BUFFERING, first.
            state(PlayerConstants.PlayerState.PLAYING);
        }

        void play() {
            if (!mReleased && mVideoId != null && !mPlaying) {
                state(PlayerConstants.PlayerState.PLAYING);
            }
        }

        @Override
        public void pause() {
            if (!mReleased && mPlaying) {
                mPositionSeconds += (SystemClock.uptimeMillis() - mPlayingSince) / 1000f;
                state(PlayerConstants.PlayerState.PAUSED);
            }
        }

        @Override
        public void seekTo(float seconds) {
            if (mReleased || mVideoId == null) {
                return;
            }
            mPositionSeconds = Math.max(0f, seconds);
            mPlayingSince = SystemClock.uptimeMillis();
            // onCurrentSecond fires only on a seek here, while the real player sends it again and
            // again during playback; onVideoDuration and onVideoLoadedFraction never fire.
            for (YouTubePlayerListener listener : new ArrayList<>(mListeners)) {
                listener.onCurrentSecond(this, mPositionSeconds);
            }
        }

        @Override
        public void addListener(YouTubePlayerListener listener) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }
}
