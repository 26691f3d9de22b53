// Stand-in for android-youtube-player's AbstractYouTubePlayerListener (its v10 API, which the app
// uses, is not served): a listener that ignores every event, to override the ones needed.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;

public abstract class AbstractYouTubePlayerListener implements YouTubePlayerListener {
    @Override public void onReady(YouTubePlayer youTubePlayer) { }
    @Override public void onStateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlayerState state) { }
    @Override public void onPlaybackQualityChange(YouTubePlayer youTubePlayer, PlayerConstants.PlaybackQuality playbackQuality) { }
    @Override public void onPlaybackRateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlaybackRate playbackRate) { }
    @Override public void onError(YouTubePlayer youTubePlayer, PlayerConstants.PlayerError error) { }
    @Override public void onCurrentSecond(YouTubePlayer youTubePlayer, float second) { }
    @Override public void onVideoDuration(YouTubePlayer youTubePlayer, float duration) { }
    @Override public void onVideoLoadedFraction(YouTubePlayer youTubePlayer, float loadedFraction) { }
    @Override public void onVideoId(YouTubePlayer youTubePlayer, String videoId) { }
    @Override public void onApiChange(YouTubePlayer youTubePlayer) { }
}
