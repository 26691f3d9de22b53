// Stand-in for the SkyWay SDK's io.skyway.Peer.MediaConnection (SkyWay is not served): one call
// to a peer. Answering opens it and the other side's stream then arrives (STREAM); closing it
// closes that stream (CLOSE). No real media flows. Only the members the app calls.
package io.skyway.Peer;

import android.os.Handler;
import android.os.Looper;

import io.skyway.Peer.Browser.MediaStream;

import java.util.EnumMap;
import java.util.Map;

public class MediaConnection {
    public enum MediaEventEnum { STREAM, CLOSE, ERROR }

    private final Peer mPeer;
    private final String mRemoteId;
    private final Map<MediaEventEnum, OnCallback> mCallbacks = new EnumMap<>(MediaEventEnum.class);
    private boolean mOpen;
    private boolean mClosed;
    private MediaStream mRemoteStream;

    MediaConnection(Peer peer, String remoteId) {
        mPeer = peer;
        mRemoteId = remoteId;
    }

    /** Sets the callback of an event; null removes it. */
    public void on(MediaEventEnum event, OnCallback callback) {
        if (callback == null) {
            mCallbacks.remove(event);
        } else {
            mCallbacks.put(event, callback);
        }
    }

    private void fire(MediaEventEnum event, Object object) {
        OnCallback callback = mCallbacks.get(event);
        if (callback != null) {
            callback.onCallback(object);
        }
    }

    /** Answers with the local stream; the remote stream follows in STREAM. */
    public void answer(MediaStream localStream, AnswerOption option) {
        if (mOpen || mClosed) {
            return;
        }
        if (localStream == null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    fire(MediaEventEnum.ERROR, new PeerError("no local stream to answer with"));
                }
            });
            return;
        }
        mOpen = true;
        mRemoteStream = new MediaStream(1);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mOpen) {
                    fire(MediaEventEnum.STREAM, mRemoteStream);
                }
            }
        });
    }

    public boolean isOpen() {
        return mOpen;
    }

    public void close() {
        if (mClosed) {
            return;
        }
        mClosed = true;
        mOpen = false;
        if (mRemoteStream != null) {
            mRemoteStream.close();
        }
        mPeer.removeConnection(mRemoteId, this);
        fire(MediaEventEnum.CLOSE, mRemoteId);
    }
}
