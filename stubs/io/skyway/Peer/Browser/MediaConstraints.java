// Stand-in for the SkyWay SDK's io.skyway.Peer.Browser.MediaConstraints (SkyWay is not served):
// what getUserMedia asks for; the defaults, camera and microphone, are all the app uses.
package io.skyway.Peer.Browser;

public class MediaConstraints {
}
