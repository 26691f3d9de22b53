// Stand-in for the SkyWay SDK's io.skyway.Peer.PeerError (SkyWay is not served): the object an
// ERROR event carries.
package io.skyway.Peer;

public class PeerError {
    public Throwable exception;
    private final String mMessage;

    PeerError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return "PeerError: " + mMessage;
    }
}
