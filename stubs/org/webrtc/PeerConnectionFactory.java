/*
 * Stand-in for Android's org.webrtc library that hands on to webrtc-java (dev.onvoid.webrtc).
 * initialize only records that it ran, since webrtc-java loads its native library when its own
 * PeerConnectionFactory class is first used. The factory is created with webrtc-java's headless
 * audio device module, so no sound hardware is opened; the callers only use data channels.
 */
package org.webrtc;

import android.content.Context;

import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;

public class PeerConnectionFactory {
    private static volatile boolean initialized;

    public static class InitializationOptions {
        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {
            public Builder setEnableInternalTracer(boolean enable) {
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Builder {
        /**
         * Throws IllegalStateException when initialize has not run, as on Android.
         */
        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException(
                        "PeerConnectionFactory.initialize was not called.");
            }
            return new PeerConnectionFactory(new dev.onvoid.webrtc.PeerConnectionFactory(
                    new HeadlessAudioDeviceModule()));
        }
    }

    private final dev.onvoid.webrtc.PeerConnectionFactory factory;
    private boolean disposed;

    private PeerConnectionFactory(dev.onvoid.webrtc.PeerConnectionFactory factory) {
        this.factory = factory;
    }

    public static void initialize(InitializationOptions options) {
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns null when webrtc-java cannot create the connection.
     */
    public synchronized PeerConnection createPeerConnection(
            PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        if (disposed) {
            throw new IllegalStateException("PeerConnectionFactory has been disposed.");
        }
        return PeerConnection.create(factory, configuration, observer);
    }

    public synchronized void dispose() {
        if (!disposed) {
            disposed = true;
            factory.dispose();
        }
    }
}
