// Stand-in for the SkyWay SDK's io.skyway.Peer.AnswerOption (SkyWay is not served): the codec and
// bandwidths (kbps) an answered call asks for. With no real media, nothing is encoded with them.
package io.skyway.Peer;

public class AnswerOption {
    public String videoCodec;
    public int videoBandwidth;
    public int audioBandwidth;
}
