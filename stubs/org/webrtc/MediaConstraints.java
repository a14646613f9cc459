/*
 * Stand-in for Android's org.webrtc library that hands on to webrtc-java (dev.onvoid.webrtc).
 * The callers only pass empty constraints to createOffer and createAnswer, so this class carries
 * nothing; PeerConnection uses webrtc-java's default offer and answer options in its place.
 */
package org.webrtc;

public class MediaConstraints {
    public MediaConstraints() {
    }
}
