/*
 * Keeps a single Socket.IO connection to NetworkHelper.SOCKET_CHIVOX_URL and reports through a
 * Callback whether the server accepted a registration on it. connectTryout opens the socket; on
 * connect it emits chivox.register with the current user id and device type, and the
 * chivox.response event then decides between onConnect and onFailedConnect. Connection, timeout
 * and reconnection failures go to shared listeners that report SOCKET_ERROR or NETWORK_ERROR
 * through mCallback. The failure paths call disconnectTryout, which clears mSocket so that a later
 * connectTryout can start over; while mSocket is set, a new attempt is refused with
 * ALREADY_CONNECTED.
 */
package com.alnotra.alnotra.Network;

import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Model.User;
import com.alnotra.alnotra.Util.DebugLog;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketManager {

    /**
     * Codes passed to onFailedConnect.
     */
    public class Error {
        public static final int SOCKET_ERROR = 1;
        public static final int NETWORK_ERROR = 2;
        public static final int ALREADY_CONNECTED = 3;
        public static final int LINE_LIMIT = 4;
    }

    public interface Callback {
        void onConnect();
        // See Error
        void onFailedConnect(int errorState);
    }

    /* Singleton */
    private static SocketManager manager = new SocketManager();

    /**
     * The instance is created when the class loads, so every caller shares one socket and one
     * current callback.
     */
    public static SocketManager getInstance() {
        return manager;
    }

    /**
     * Callback of the latest connectTryout call; the shared error listeners report here, while the
     * connect and response listeners use the callback captured for their own attempt.
     */
    private Callback mCallback;
    private Socket mSocket;

    private SocketManager() {
        mSocket = null;
    }

    public void connectTryout(final Callback callback) {
        // The callback is stored before the ALREADY_CONNECTED check, so a refused attempt still
        // becomes the target of later error events from the existing socket.
        mCallback = callback;

        if (mSocket != null) {
            if (callback != null) {
                callback.onFailedConnect(Error.ALREADY_CONNECTED);
            }
            return;
        }

        try {
            String url = NetworkHelper.SOCKET_CHIVOX_URL;
            IO.Options options = new IO.Options();
            // Connection timeout is 10000 ms, and the client retries up to 5 times with a delay of
            // 1000 ms.
            options.secure = true;
            options.timeout = 10000L;
            options.reconnectionAttempts = 5;
            options.reconnectionDelay = 1000L;
            // IO.socket only builds the client; nothing connects until connect() below, which runs
            // after every listener is registered, so no event is missed.
            mSocket = IO.socket(url, options);

            mSocket.on("connect", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    DebugLog.d("SocketManager: connected!");
                    
                    JSONObject json = new JSONObject();
                    try {
                        User user = UserDataManager.getInstance().getUser();
                        if (user != null) {
                            // Without a signed-in user the payload carries only device_type.
                            json.putOpt("user_id", user.getUserId());
                        }

                        json.putOpt("device_type", 2);
                        mSocket.emit("chivox.register", json);
                        DebugLog.d("SocketManager: emit: " + json.toString());

                    } catch (JSONException e) {
                        // A failure while building the payload is reported as SOCKET_ERROR and the
                        // socket is dropped.
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onFailedConnect(Error.SOCKET_ERROR);
                        }
                        disconnectTryout();
                        return;
                    }
                }
            });

            mSocket.on("chivox.response", new Emitter.Listener() {
                @Override
                public void call(final Object... args) {
                    DebugLog.d("SocketManager: response");
                    // Only a JSONObject first argument is examined; anything else counts as
                    // SOCKET_ERROR.
                    if (args.length > 0 && args[0] instanceof JSONObject) {
                        JSONObject json = (JSONObject) args[0];
                        DebugLog.d("SocketManager: get response: " + json.toString());
                        // A response with no "error" field, or a null one, is treated as
                        // SOCKET_ERROR and closes the socket, so only a response that carries the
                        // field can reach onConnect.
                        if (json.isNull("error")) {
                            if (callback != null) {
                                callback.onFailedConnect(Error.SOCKET_ERROR);
                            }
                            disconnectTryout();
                            return;
                        }

                        // An "error" of true means LINE_LIMIT. A false or non-boolean
                        // "error" goes to onConnect.
                        if (json.optBoolean("error")) {
                            if (callback != null) {
                                callback.onFailedConnect(Error.LINE_LIMIT);
                            }
                            disconnectTryout();
                        }
                        else {
                            if (callback != null) {
                                // On success the socket stays open until disconnectTryout is
                                // called.
                                callback.onConnect();
                            }
                        }
                    }
                    else {
                        if (callback != null) {
                            callback.onFailedConnect(Error.SOCKET_ERROR);
                        }
                        disconnectTryout();
                    }
                }
            });

            mSocket.on("disconnect", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // Only logs; clearing mSocket is left to disconnectTryout.
                    DebugLog.d("SocketManager: disconnected");
                }
            });

            // Socket errors and reconnect errors map to SOCKET_ERROR, while a timeout or exhausted
            // reconnection maps to NETWORK_ERROR.
            mSocket.on("connect_error", mSocketErrorListener);
            mSocket.on("error", mSocketErrorListener);
            mSocket.on("connect_timeout", mNetworkErrorListener);
            mSocket.on("reconnect_error", mSocketErrorListener);
            mSocket.on("reconnect_failed", mNetworkErrorListener);

            mSocket.connect();

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when mSocket is already null, so several failure paths may each call it.
     */
    public void disconnectTryout() {
        if (mSocket != null) {
            mSocket.disconnect();
            // Clearing the field is what lets a later connectTryout open a new socket.
            mSocket = null;
        }
    }

    /**
     * Shared by every connection attempt; it reports through mCallback, the most recent callback,
     * rather than through the callback passed to this attempt.
     */
    private Emitter.Listener mSocketErrorListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // log msg
            if (args.length > 0 && args[0] instanceof JSONObject) {
                DebugLog.d("SocketManager: error: " + ((JSONObject) args[0]).toString());
            }

            // callback
            if (mCallback != null) {
                mCallback.onFailedConnect(Error.SOCKET_ERROR);
            }

            // disconnect
            disconnectTryout();
        }
    };

    /**
     * Works like the socket error listener but reports NETWORK_ERROR.
     */
    private Emitter.Listener mNetworkErrorListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // log msg
            if (args.length > 0 && args[0] instanceof JSONObject) {
                DebugLog.d("SocketManager: error: " + ((JSONObject) args[0]).toString());
            }

            // callback
            if (mCallback != null) {
                mCallback.onFailedConnect(Error.NETWORK_ERROR);
            }

            // disconnect
            disconnectTryout();
        }
    };
}
