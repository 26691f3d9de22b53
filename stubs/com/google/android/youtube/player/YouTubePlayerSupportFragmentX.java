// Stand-in for the YouTube Android Player API's player fragment, in the androidx form the app uses
// (YouTubePlayerSupportFragmentX; the API is a jar download, not served). A plain stand-in with no
// video: its player keeps the cued video, the play/pause state and the position, calls the
// PlaybackEventListener, and shows the video id and state as text. The video's length is unknown,
// so getDurationMillis() is 0 and playback never ends by itself. initialize() reports to its
// listener once the fragment's view exists; an empty developer key fails.
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class YouTubePlayerSupportFragmentX extends Fragment implements YouTubePlayer.Provider {
    private String mDeveloperKey;
    private YouTubePlayer.OnInitializedListener mListener;
    private Player mPlayer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView screen = new TextView(inflater.getContext());
        screen.setBackgroundColor(Color.BLACK);
        screen.setTextColor(Color.WHITE);
        screen.setGravity(Gravity.CENTER);
        mPlayer = new Player(screen);
        mPlayer.show();
        return screen;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        report();
    }

    @Override
    public void onDestroyView() {
        if (mPlayer != null) {
            mPlayer.mReleased = true;
        }
        super.onDestroyView();
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        mDeveloperKey = developerKey;
        mListener = listener;
        if (mPlayer != null) {
            report();
        }
    }

    private void report() {
        final YouTubePlayer.OnInitializedListener listener = mListener;
        if (listener == null) {
            return;
        }
        mListener = null;
        final boolean keyGiven = mDeveloperKey != null && !mDeveloperKey.isEmpty();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (keyGiven) {
                    // wasRestored is always false here, while the real player passes true when it
                    // comes back from saved state.
                    listener.onInitializationSuccess(YouTubePlayerSupportFragmentX.this, mPlayer, false);
                } else {
                    listener.onInitializationFailure(YouTubePlayerSupportFragmentX.this,
                            YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
                }
            }
        });
    }

    private static final class Player implements YouTubePlayer {
        private final TextView mScreen;
        private PlaybackEventListener mListener;
        private String mVideoId;
        private boolean mPlaying;
        private int mPositionMillis;
        private long mPlayingSince;
        boolean mReleased;

        Player(TextView screen) {
            mScreen = screen;
        }

        private void check() {
            if (mReleased) {
                throw new IllegalStateException("This YouTubePlayer has been released");
            }
        }

        void show() {
            mScreen.setText(mVideoId == null ? "YouTube" : "YouTube " + mVideoId + (mPlaying ? "  \u25B6" : "  \u275A\u275A"));
        }

        @Override
        public void setPlayerStyle(PlayerStyle style) {
            check();
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            check();
            mListener = listener;
        }

        @Override
        public void loadVideo(String videoId) {
            cueVideo(videoId);
            play();
        }

        @Override
        public void cueVideo(String videoId) {
            check();
            mVideoId = videoId;
            mPlaying = false;
            mPositionMillis = 0;
            show();
        }

        @Override
        public void play() {
            check();
            if (mVideoId == null || mPlaying) {
                return;
            }
            mPlaying = true;
            mPlayingSince = SystemClock.uptimeMillis();
            show();
            // Only onPlaying, onPaused and onSeekTo are ever called here, since no video buffers
            // or ends; the real player also calls onBuffering and onStopped.
            if (mListener != null) {
                mListener.onPlaying();
            }
        }

        @Override
        public void pause() {
            check();
            if (!mPlaying) {
                return;
            }
            mPositionMillis = getCurrentTimeMillis();
            mPlaying = false;
            show();
            if (mListener != null) {
                mListener.onPaused();
            }
        }

        @Override
        public void seekToMillis(int milliseconds) {
            check();
            mPositionMillis = Math.max(0, milliseconds);
            mPlayingSince = SystemClock.uptimeMillis();
            if (mListener != null) {
                mListener.onSeekTo(mPositionMillis);
            }
        }

        @Override
        public void release() {
            mReleased = true;
            mPlaying = false;
        }

        @Override
        public int getDurationMillis() {
            check();
            return 0;
        }

        @Override
        public int getCurrentTimeMillis() {
            check();
            return mPositionMillis + (mPlaying ? (int) (SystemClock.uptimeMillis() - mPlayingSince) : 0);
        }
    }
}
