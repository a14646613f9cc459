/*
 * Stand-in for Android's org.webrtc library that hands on to webrtc-java (dev.onvoid.webrtc).
 * SdpObserver receives the outcome of creating or applying a session description. PeerConnection
 * adapts webrtc-java's CreateSessionDescriptionObserver and SetSessionDescriptionObserver to it,
 * so the callbacks arrive on WebRTC's signaling thread.
 */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription description);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
