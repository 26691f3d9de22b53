// Stand-in for the SkyWay SDK's io.skyway.Peer.Browser.MediaStream (SkyWay is not served): a local
// or remote stream with one audio track and 0 or 1 video tracks, each of which can be switched off,
// shown in the Canvases it is rendered to. No real media. Only the members the app calls.
package io.skyway.Peer.Browser;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    private final int mVideoTracks;
    private boolean mAudioEnabled = true;
    private boolean mVideoEnabled = true;
    private boolean mClosed;
    private final List<Canvas> mRenderers = new ArrayList<>();

    /** A stream with videoTracks video tracks (0 or 1) and one audio track. */
    public MediaStream(int videoTracks) {
        mVideoTracks = videoTracks;
    }

    public int getVideoTracks() {
        return mClosed ? 0 : mVideoTracks;
    }

    public void setEnableAudioTrack(int track, boolean enable) {
        if (track == 0) {
            mAudioEnabled = enable;
        }
    }

    public boolean getEnableAudioTrack(int track) {
        return track == 0 && mAudioEnabled && !mClosed;
    }

    public void setEnableVideoTrack(int track, boolean enable) {
        if (track < mVideoTracks) {
            mVideoEnabled = enable;
            for (Canvas canvas : mRenderers) {
                canvas.showVideo(isShowingVideo());
            }
        }
    }

    private boolean isShowingVideo() {
        return !mClosed && mVideoTracks > 0 && mVideoEnabled;
    }

    public void addVideoRenderer(Canvas canvas, int track) {
        if (mClosed || canvas == null || mRenderers.contains(canvas)) {
            return;
        }
        mRenderers.add(canvas);
        canvas.showVideo(isShowingVideo());
    }

    public void removeVideoRenderer(Canvas canvas, int track) {
        if (mRenderers.remove(canvas)) {
            canvas.showVideo(false);
        }
    }

    public void close() {
        mClosed = true;
        for (Canvas canvas : mRenderers) {
            canvas.showVideo(false);
        }
        mRenderers.clear();
    }
}
