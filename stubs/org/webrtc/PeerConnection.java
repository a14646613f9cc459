/*
 * Stand-in for Android's org.webrtc library that hands on to webrtc-java (dev.onvoid.webrtc).
 * A peer connection with Android's method names over webrtc-java's RTCPeerConnection, with the
 * configuration, state enums and observer callbacks translated both ways. Observer and SdpObserver
 * callbacks arrive on WebRTC's signaling thread. webrtc-java releases the native connection in
 * close, so close runs at most once, and dispose only closes a connection that is still open.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCBundlePolicy;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceConnectionState;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCPeerConnectionState;
import dev.onvoid.webrtc.RTCRtcpMuxPolicy;
import dev.onvoid.webrtc.RTCRtpReceiver;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.RTCSignalingState;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;

public class PeerConnection {
    public enum SdpSemantics {
        UNIFIED_PLAN
    }

    public enum BundlePolicy {
        BALANCED,
        MAXBUNDLE,
        MAXCOMPAT
    }

    public enum RtcpMuxPolicy {
        NEGOTIATE,
        REQUIRE
    }

    public enum SignalingState {
        STABLE,
        HAVE_LOCAL_OFFER,
        HAVE_LOCAL_PRANSWER,
        HAVE_REMOTE_OFFER,
        HAVE_REMOTE_PRANSWER,
        CLOSED
    }

    public enum IceConnectionState {
        NEW,
        CHECKING,
        CONNECTED,
        COMPLETED,
        FAILED,
        DISCONNECTED,
        CLOSED
    }

    public enum IceGatheringState {
        NEW,
        GATHERING,
        COMPLETE
    }

    public enum PeerConnectionState {
        NEW,
        CONNECTING,
        CONNECTED,
        DISCONNECTED,
        FAILED,
        CLOSED
    }

    public static class IceServer {
        final String url;

        private IceServer(String url) {
            this.url = url;
        }

        public static Builder builder(String url) {
            return new Builder(url);
        }

        /**
         * This builder takes only a URL. Android's IceServer.Builder can also set a username and
         * password, which this stub cannot pass on.
         */
        public static class Builder {
            private final String url;

            private Builder(String url) {
                this.url = url;
            }

            public IceServer createIceServer() {
                return new IceServer(url);
            }
        }
    }

    /**
     * Holds only ICE servers and three policies, unlike Android's RTCConfiguration, which has many
     * more settings.
     */
    public static class RTCConfiguration {
        final List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers == null
                    ? Collections.<IceServer>emptyList()
                    : new ArrayList<>(iceServers);
        }

        /**
         * sdpSemantics needs no counterpart, since webrtc-java only speaks Unified Plan.
         */
        dev.onvoid.webrtc.RTCConfiguration toRtc() {
            dev.onvoid.webrtc.RTCConfiguration value = new dev.onvoid.webrtc.RTCConfiguration();
            for (IceServer server : iceServers) {
                RTCIceServer rtcServer = new RTCIceServer();
                rtcServer.urls.add(server.url);
                value.iceServers.add(rtcServer);
            }
            value.bundlePolicy = bundlePolicy == BundlePolicy.MAXBUNDLE
                    ? RTCBundlePolicy.MAX_BUNDLE
                    : bundlePolicy == BundlePolicy.MAXCOMPAT
                            ? RTCBundlePolicy.MAX_COMPAT
                            : RTCBundlePolicy.BALANCED;
            value.rtcpMuxPolicy = rtcpMuxPolicy == RtcpMuxPolicy.NEGOTIATE
                    ? RTCRtcpMuxPolicy.NEGOTIATE
                    : RTCRtcpMuxPolicy.REQUIRE;
            return value;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState state);

        void onIceConnectionChange(IceConnectionState state);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState state);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel channel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
        }
    }

    private final RTCPeerConnection connection;
    private boolean closed;

    private PeerConnection(RTCPeerConnection connection) {
        this.connection = connection;
    }

    /**
     * Returns null when webrtc-java cannot create the connection, as Android's factory does.
     */
    static PeerConnection create(dev.onvoid.webrtc.PeerConnectionFactory factory,
            RTCConfiguration configuration, Observer observer) {
        RTCPeerConnection connection = factory.createPeerConnection(
                configuration.toRtc(), new ObserverAdapter(observer));
        return connection == null ? null : new PeerConnection(connection);
    }

    /**
     * The constraints argument is ignored here, unlike Android, which applies it to the offer.
     * createAnswer below ignores its constraints the same way.
     */
    public void createOffer(SdpObserver observer, MediaConstraints constraints) {
        connection.createOffer(new RTCOfferOptions(), createObserver(observer));
    }

    public void createAnswer(SdpObserver observer, MediaConstraints constraints) {
        connection.createAnswer(new RTCAnswerOptions(), createObserver(observer));
    }

    public void setLocalDescription(SdpObserver observer, SessionDescription description) {
        connection.setLocalDescription(description.toRtc(), setObserver(observer));
    }

    public void setRemoteDescription(SdpObserver observer, SessionDescription description) {
        connection.setRemoteDescription(description.toRtc(), setObserver(observer));
    }

    public synchronized SessionDescription getLocalDescription() {
        return closed ? null : SessionDescription.from(connection.getLocalDescription());
    }

    /**
     * Reports NEW once the connection is closed.
     */
    public synchronized IceGatheringState iceGatheringState() {
        if (closed) {
            return IceGatheringState.NEW;
        }
        RTCIceGatheringState state = connection.getIceGatheringState();
        return state == null ? IceGatheringState.NEW : IceGatheringState.valueOf(state.name());
    }

    public synchronized PeerConnectionState connectionState() {
        if (closed) {
            return PeerConnectionState.CLOSED;
        }
        RTCPeerConnectionState state = connection.getConnectionState();
        return state == null
                ? PeerConnectionState.CLOSED
                : PeerConnectionState.valueOf(state.name());
    }

    /**
     * Returns null when the connection is closed or refuses the channel.
     */
    public synchronized DataChannel createDataChannel(String label, DataChannel.Init init) {
        if (closed) {
            return null;
        }
        RTCDataChannel channel = connection.createDataChannel(
                label, (init == null ? new DataChannel.Init() : init).toRtc());
        return channel == null ? null : new DataChannel(channel);
    }

    public synchronized void close() {
        if (!closed) {
            closed = true;
            connection.close();
        }
    }

    public void dispose() {
        close();
    }

    private static CreateSessionDescriptionObserver createObserver(SdpObserver observer) {
        return new CreateSessionDescriptionObserver() {
            @Override
            public void onSuccess(RTCSessionDescription description) {
                SessionDescription converted = SessionDescription.from(description);
                if (converted == null) {
                    observer.onCreateFailure("Unexpected session description type.");
                } else {
                    observer.onCreateSuccess(converted);
                }
            }

            @Override
            public void onFailure(String error) {
                observer.onCreateFailure(error);
            }
        };
    }

    private static SetSessionDescriptionObserver setObserver(SdpObserver observer) {
        return new SetSessionDescriptionObserver() {
            @Override
            public void onSuccess() {
                observer.onSetSuccess();
            }

            @Override
            public void onFailure(String error) {
                observer.onSetFailure(error);
            }
        };
    }

    private static IceCandidate[] convert(RTCIceCandidate[] candidates) {
        if (candidates == null) {
            return new IceCandidate[0];
        }
        IceCandidate[] result = new IceCandidate[candidates.length];
        for (int i = 0; i < candidates.length; i++) {
            result[i] = new IceCandidate(candidates[i]);
        }
        return result;
    }

    /**
     * Translates webrtc-java's callbacks into the Android observer's.
     */
    private static final class ObserverAdapter implements PeerConnectionObserver {
        private final Observer observer;

        ObserverAdapter(Observer observer) {
            this.observer = observer;
        }

        @Override
        public void onSignalingChange(RTCSignalingState state) {
            observer.onSignalingChange(
                    SignalingState.valueOf(state.name().replace("PR_ANSWER", "PRANSWER")));
        }

        @Override
        public void onIceConnectionChange(RTCIceConnectionState state) {
            observer.onIceConnectionChange(IceConnectionState.valueOf(state.name()));
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
            observer.onIceConnectionReceivingChange(receiving);
        }

        @Override
        public void onIceGatheringChange(RTCIceGatheringState state) {
            observer.onIceGatheringChange(IceGatheringState.valueOf(state.name()));
        }

        @Override
        public void onIceCandidate(RTCIceCandidate candidate) {
            observer.onIceCandidate(candidate == null ? null : new IceCandidate(candidate));
        }

        @Override
        public void onIceCandidatesRemoved(RTCIceCandidate[] candidates) {
            observer.onIceCandidatesRemoved(convert(candidates));
        }

        @Override
        public void onAddStream(dev.onvoid.webrtc.media.MediaStream stream) {
            observer.onAddStream(new MediaStream(stream));
        }

        @Override
        public void onRemoveStream(dev.onvoid.webrtc.media.MediaStream stream) {
            observer.onRemoveStream(new MediaStream(stream));
        }

        @Override
        public void onDataChannel(RTCDataChannel channel) {
            observer.onDataChannel(channel == null ? null : new DataChannel(channel));
        }

        @Override
        public void onRenegotiationNeeded() {
            observer.onRenegotiationNeeded();
        }

        @Override
        public void onAddTrack(RTCRtpReceiver receiver,
                dev.onvoid.webrtc.media.MediaStream[] streams) {
            MediaStream[] converted = new MediaStream[streams == null ? 0 : streams.length];
            for (int i = 0; i < converted.length; i++) {
                converted[i] = new MediaStream(streams[i]);
            }
            observer.onAddTrack(new RtpReceiver(receiver), converted);
        }
    }
}
