// Stand-in for the SkyWay SDK's io.skyway.Peer.PeerCredential (SkyWay is not served): the signed
// credential a peer connects with; timestamp and ttl in seconds.
package io.skyway.Peer;

public class PeerCredential {
    public long timestamp;
    public long ttl;
    public String authToken;
}
