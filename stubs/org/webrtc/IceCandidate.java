/*
 * Stand-in for Android's org.webrtc library that hands on to webrtc-java (dev.onvoid.webrtc).
 * A locally gathered ICE candidate. sdp holds the candidate attribute without its "a=" prefix,
 * for example "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host", as on Android.
 */
package org.webrtc;

public class IceCandidate {
    public final String sdp;

    IceCandidate(dev.onvoid.webrtc.RTCIceCandidate candidate) {
        this.sdp = candidate.sdp;
    }
}
