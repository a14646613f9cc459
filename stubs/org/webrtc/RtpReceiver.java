/*
 * Stand-in for Android's org.webrtc library that hands on to webrtc-java (dev.onvoid.webrtc).
 * An RTP receiver as PeerConnection.Observer.onAddTrack reports it. The callers ignore it, so it
 * just wraps webrtc-java's receiver.
 */
package org.webrtc;

public class RtpReceiver {
    final dev.onvoid.webrtc.RTCRtpReceiver receiver;

    RtpReceiver(dev.onvoid.webrtc.RTCRtpReceiver receiver) {
        this.receiver = receiver;
    }
}
