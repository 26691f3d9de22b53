// Stand-in for the SkyWay SDK's io.skyway.Peer.PeerOption (SkyWay is not served): where and how a
// peer connects, either the SkyWay service (key, domain) or a PeerJS server (type PEERJS, host,
// port, path).
package io.skyway.Peer;

public class PeerOption {
    public String key;
    public String domain;
    public String host;
    public String path;
    public int port;
    public boolean secure;
    public boolean turn;
    public Peer.PeerTypeEnum type;
    public Peer.DebugLevelEnum debug;
    public PeerCredential credential;
}
