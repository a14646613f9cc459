/*
 * Stand-in for Android's org.webrtc library that hands on to webrtc-java (dev.onvoid.webrtc).
 * An SDP offer or answer: its type and its text. It converts to and from webrtc-java's
 * RTCSessionDescription for PeerConnection.
 */
package org.webrtc;

import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;

public class SessionDescription {
    public enum Type {
        OFFER,
        ANSWER
    }

    final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }

    /**
     * Returns null for the types Android's callers never see here (provisional answers and
     * rollbacks).
     */
    static SessionDescription from(RTCSessionDescription description) {
        if (description == null) {
            return null;
        }
        if (description.sdpType == RTCSdpType.OFFER) {
            return new SessionDescription(Type.OFFER, description.sdp);
        }
        if (description.sdpType == RTCSdpType.ANSWER) {
            return new SessionDescription(Type.ANSWER, description.sdp);
        }
        return null;
    }

    RTCSessionDescription toRtc() {
        return new RTCSessionDescription(
                type == Type.OFFER ? RTCSdpType.OFFER : RTCSdpType.ANSWER, description);
    }
}
