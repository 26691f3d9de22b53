// Stand-in for android-youtube-player's YouTubePlayer (its v10 API, which the app uses, is not
// served): the player a YouTubePlayerView hands out in onReady. Only the members the app calls.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener;

public interface YouTubePlayer {
    /** Loads the video and plays it from startSeconds. */
    void loadVideo(String videoId, float startSeconds);

    void pause();

    void seekTo(float seconds);

    void addListener(YouTubePlayerListener listener);
}
