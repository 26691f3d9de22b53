// Stand-in for the SkyWay SDK's io.skyway.Peer.Browser.Navigator (SkyWay is not served): hands out
// the local stream of the device's camera and microphone, with one video track when the device
// has a camera and none without. No media is captured.
package io.skyway.Peer.Browser;

import android.hardware.Camera;

import io.skyway.Peer.Peer;

public class Navigator {
    private static Peer sPeer;

    public static synchronized void initialize(Peer peer) {
        sPeer = peer;
    }

    public static synchronized void terminate() {
        sPeer = null;
    }

    /** null before initialize. */
    @SuppressWarnings("deprecation")
    public static synchronized MediaStream getUserMedia(MediaConstraints constraints) {
        if (sPeer == null) {
            return null;
        }
        return new MediaStream(Camera.getNumberOfCameras() > 0 ? 1 : 0);
    }
}
