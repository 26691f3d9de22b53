// Stand-in for the SkyWay SDK's io.skyway.Peer.Peer (the video-call service; SkyWay is not
// served). A plain stand-in with no network and no media: a peer with valid options opens under
// its id (OPEN), calls to it arrive as MediaConnections (CALL), and disconnect/destroy end it
// (DISCONNECTED, CLOSE, closing its calls). Callbacks run on the main thread. The other side of a
// call is this process: call(from, to) places one to an open peer. Only the members the app calls.
package io.skyway.Peer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Peer {
    public enum PeerTypeEnum { PEERJS }

    public enum DebugLevelEnum { ONLY_ERROR }

    public enum PeerEventEnum { OPEN, CONNECTION, CALL, CLOSE, DISCONNECTED, ERROR }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** The open peers of this process, by id. */
    private static final Map<String, Peer> OPEN_PEERS = new HashMap<>();

    /** The calls of this peer, by the id of the other peer. */
    public final Map<String, List<MediaConnection>> connections = new HashMap<>();

    private final String mId;
    private final Map<PeerEventEnum, OnCallback> mCallbacks = new EnumMap<>(PeerEventEnum.class);
    private boolean mDisconnected;
    private boolean mDestroyed;

    public Peer(Context context, String peerId, PeerOption option) {
        mId = peerId == null || peerId.isEmpty() ? UUID.randomUUID().toString() : peerId;
        final String problem = check(option);
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (mDisconnected) {
                    return;
                }
                if (problem != null) {
                    mDisconnected = true;
                    fire(PeerEventEnum.ERROR, new PeerError(problem));
                    return;
                }
                synchronized (OPEN_PEERS) {
                    OPEN_PEERS.put(mId, Peer.this);
                }
                fire(PeerEventEnum.OPEN, mId);
            }
        });
    }

    private static String check(PeerOption option) {
        if (option == null) {
            return "no peer option";
        }
        if (option.type == PeerTypeEnum.PEERJS) {
            return option.host == null || option.host.isEmpty() ? "no PeerJS server host" : null;
        }
        if (option.key == null || option.key.isEmpty()) {
            return "no API key";
        }
        PeerCredential credential = option.credential;
        if (credential != null && credential.ttl > 0
                && credential.timestamp + credential.ttl < System.currentTimeMillis() / 1000) {
            return "credential expired";
        }
        return null;
    }

    /** Sets the callback of an event; null removes it. */
    public void on(PeerEventEnum event, OnCallback callback) {
        synchronized (mCallbacks) {
            if (callback == null) {
                mCallbacks.remove(event);
            } else {
                mCallbacks.put(event, callback);
            }
        }
    }

    void fire(PeerEventEnum event, Object object) {
        OnCallback callback;
        synchronized (mCallbacks) {
            callback = mCallbacks.get(event);
        }
        if (callback != null) {
            callback.onCallback(object);
        }
    }

    /** Leaves the service: no new calls arrive; the open calls go on. */
    public void disconnect() {
        if (mDisconnected) {
            return;
        }
        mDisconnected = true;
        synchronized (OPEN_PEERS) {
            if (OPEN_PEERS.get(mId) == this) {
                OPEN_PEERS.remove(mId);
            }
        }
        fire(PeerEventEnum.DISCONNECTED, mId);
    }

    public boolean isDisconnected() {
        return mDisconnected;
    }

    /** Closes every call, disconnects and closes the peer. */
    public void destroy() {
        if (mDestroyed) {
            return;
        }
        mDestroyed = true;
        List<MediaConnection> calls = new ArrayList<>();
        for (List<MediaConnection> list : connections.values()) {
            calls.addAll(list);
        }
        for (MediaConnection call : calls) {
            call.close();
        }
        connections.clear();
        disconnect();
        fire(PeerEventEnum.CLOSE, mId);
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    void removeConnection(String remoteId, MediaConnection call) {
        List<MediaConnection> list = connections.get(remoteId);
        if (list != null && list.remove(call) && list.isEmpty()) {
            connections.remove(remoteId);
        }
    }

    /**
     * The other side: peer fromId calls the open peer toId, which gets the call in its CALL
     * event. Returns false when no open peer has that id.
     */
    static boolean call(final String fromId, String toId) {
        final Peer callee;
        synchronized (OPEN_PEERS) {
            callee = OPEN_PEERS.get(toId);
        }
        if (callee == null) {
            return false;
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                MediaConnection call = new MediaConnection(callee, fromId);
                List<MediaConnection> list = callee.connections.get(fromId);
                if (list == null) {
                    list = new ArrayList<>();
                    callee.connections.put(fromId, list);
                }
                list.add(call);
                callee.fire(PeerEventEnum.CALL, call);
            }
        });
        return true;
    }
}
