/*
 * Stand-in for Android's org.webrtc library that hands on to webrtc-java (dev.onvoid.webrtc).
 * A media stream as PeerConnection.Observer reports it. The callers only receive it and ignore
 * it, so it just wraps webrtc-java's stream.
 */
package org.webrtc;

public class MediaStream {
    final dev.onvoid.webrtc.media.MediaStream stream;

    MediaStream(dev.onvoid.webrtc.media.MediaStream stream) {
        this.stream = stream;
    }
}
