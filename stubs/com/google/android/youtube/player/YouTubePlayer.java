// Stand-in for the YouTube Android Player API's YouTubePlayer (a jar download, not served): the
// player the app drives, with its listener types. Only the members the app calls.
package com.google.android.youtube.player;

public interface YouTubePlayer {
    enum PlayerStyle { MINIMAL }

    /** What gives out players: YouTubePlayerSupportFragmentX. */
    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface PlaybackEventListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);
    }

    void setPlayerStyle(PlayerStyle style);

    void setPlaybackEventListener(PlaybackEventListener listener);

    /** Cues the video and plays it. */
    void loadVideo(String videoId);

    /** Cues the video without playing it. */
    void cueVideo(String videoId);

    void play();

    void pause();

    void seekToMillis(int milliseconds);

    void release();

    int getDurationMillis();

    int getCurrentTimeMillis();
}
