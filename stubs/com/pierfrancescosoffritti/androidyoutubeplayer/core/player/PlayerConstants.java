// Stand-in for android-youtube-player's PlayerConstants (its v10 API, which the app uses, is not
// served): the player's states and the types its listener methods take.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player;

public class PlayerConstants {
    public enum PlayerState { PLAYING, PAUSED, ENDED }

    public enum PlaybackQuality { UNKNOWN }

    public enum PlaybackRate { UNKNOWN }

    public enum PlayerError { UNKNOWN }
}
