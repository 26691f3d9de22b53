// Stand-in for the SkyWay SDK's io.skyway.Peer.OnCallback (SkyWay is not served): the callback of
// a peer or call event.
package io.skyway.Peer;

public interface OnCallback {
    void onCallback(Object object);
}
