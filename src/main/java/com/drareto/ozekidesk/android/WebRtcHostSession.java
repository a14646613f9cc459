/*
 * Hosts the answering side of a WebRTC session. It takes a viewer's SDP offer, builds a peer
 * connection from a factory shared by the whole process, and returns an answer SDP with the
 * gathered ICE candidates written into it, so the viewer gets them together with the answer.
 * acceptOffer waits on a latch at each asynchronous step. The inner Observer fills the shared
 * candidate list, releases the gathering latch and adopts the incoming data channel.
 * waitForDataChannel then hands that channel out as a DataChannelStream, so acceptOffer must run
 * first. close tears down the stream, the channel and the connection, and wakes any thread still
 * waiting for the channel.
 */
package com.drareto.ozekidesk.android;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public final class WebRtcHostSession implements AutoCloseable {
    private static final String TAG = "DraretoDeskWebRtc";
    private static final String CHANNEL_LABEL = "ozekidesk";

    /**
     * Guards factory and factoryError, the only state shared across sessions; every read or write
     * of them happens while holding this lock.
     */
    private static final Object factoryLock = new Object();
    private static PeerConnectionFactory factory;
    /**
     * Never cleared once set, not even by shutdownFactory, so after one failed start
     * initializeFactory returns false without retrying.
     */
    private static String factoryError;

    private final Context context;
    private final String stunUrl;
    /**
     * Appended from WebRTC's callback thread and read in acceptOffer. Iterating it requires
     * holding the list's own monitor, which acceptOffer does.
     */
    private final List<IceCandidate> candidates =
            Collections.synchronizedList(new ArrayList<IceCandidate>());
    /**
     * Released either by onDataChannel or by close, so waitForDataChannel wakes in both cases.
     */
    private final CountDownLatch dataChannelLatch = new CountDownLatch(1);
    /**
     * Released only when ICE gathering reports COMPLETE.
     */
    private final CountDownLatch gatheringLatch = new CountDownLatch(1);

    private volatile PeerConnection peerConnection;
    private volatile DataChannel dataChannel;
    private volatile DataChannelStream channelStream;
    private volatile boolean closed;
    /**
     * Holds the last message recorded by fail. acceptOffer and waitForDataChannel read it to turn
     * asynchronous failures into IOException text.
     */
    private volatile String negotiationError;

    public WebRtcHostSession(Context context, String stunUrl) {
        this.context = context.getApplicationContext();
        // A null URL becomes empty, which acceptOffer treats as having no STUN server at all.
        this.stunUrl = stunUrl == null ? "" : stunUrl;
    }

    /**
     * Creates the shared factory lazily and at most once per successful start, returning whether
     * it is available. A remembered failure short-circuits straight to false.
     */
    public static boolean initializeFactory(Context context) {
        synchronized (factoryLock) {
            if (factory != null) {
                return true;
            }
            if (factoryError != null) {
                return false;
            }
            try {
                Context appContext = context.getApplicationContext();
                // The global initialize call has to run before the builder can create a factory.
                PeerConnectionFactory.initialize(
                        PeerConnectionFactory.InitializationOptions.builder(appContext)
                                .setEnableInternalTracer(false)
                                .createInitializationOptions());
                factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
                if (factory == null) {
                    factoryError = "PeerConnectionFactory creation returned null.";
                    Log.e(TAG, factoryError);
                    return false;
                }
                Log.i(TAG, "WebRTC peer connection factory initialized.");
                return true;
            } catch (Throwable exception) {
                // Falls back to toString when the message is null. This keeps factoryError
                // non-null after a failure, which the check above relies on.
                factoryError = exception.getMessage() == null
                        ? exception.toString()
                        : exception.getMessage();
                Log.e(TAG, "WebRTC factory initialization failed: " + factoryError, exception);
                return false;
            }
        }
    }

    /**
     * Returns null when the factory could not be started.
     */
    public static PeerConnectionFactory getFactory(Context context) {
        return initializeFactory(context) ? factory : null;
    }

    /**
     * Disposes of the shared factory and clears it, so the next initializeFactory call builds a
     * fresh one. Dispose errors are swallowed so the field is still cleared.
     */
    public static void shutdownFactory() {
        synchronized (factoryLock) {
            if (factory != null) {
                try {
                    factory.dispose();
                } catch (Exception ignored) {
                }
                factory = null;
            }
        }
    }

    /**
     * Runs answer-side negotiation synchronously: it sets the remote offer, creates an answer,
     * sets that answer locally, waits for ICE gathering, and then returns the completed answer
     * text. Each SDP step may take up to 10 seconds. Timeouts, interruptions and reported SDP
     * failures are thrown as IOException.
     */
    public String acceptOffer(String offerSdp) throws Exception {
        if (closed) {
            throw new IOException("The WebRTC session is closed.");
        }
        if (offerSdp == null || offerSdp.trim().isEmpty()) {
            throw new IOException("The WebRTC offer is empty.");
        }
        // An offer missing its final line break gets CRLF appended; for example "...a=mid:0"
        // becomes "...a=mid:0\r\n", so the last line is terminated.
        if (!offerSdp.endsWith("\n")) {
            offerSdp += "\r\n";
        }
        if (!initializeFactory(context)) {
            throw new IOException("WebRTC is unavailable: " + factoryError);
        }
        Log.i(TAG, "WebRTC offer received: " + offerSdp.length() + " chars.");

        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        // With an empty URL the server list stays empty.
        if (!stunUrl.isEmpty()) {
            iceServers.add(PeerConnection.IceServer.builder(stunUrl).createIceServer());
        }
        PeerConnection.RTCConfiguration configuration =
                new PeerConnection.RTCConfiguration(iceServers);
        // Uses Unified Plan, bundles everything onto one transport, and requires RTP and RTCP to
        // share that transport.
        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        configuration.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        configuration.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        PeerConnection created =
                factory.createPeerConnection(configuration, new Observer());
        if (created == null) {
            throw new IOException("WebRTC could not create a peer connection.");
        }
        // Stored before any negotiation step, so close can dispose of the connection even if a
        // later step throws.
        peerConnection = created;

        // Failure callbacks also count the latch down, so the wait ends at once; negotiationError
        // then tells success apart from failure.
        CountDownLatch remoteSet = new CountDownLatch(1);
        created.setRemoteDescription(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription description) {
            }

            @Override
            public void onSetSuccess() {
                remoteSet.countDown();
            }

            @Override
            public void onCreateFailure(String error) {
                fail(error);
                remoteSet.countDown();
            }

            @Override
            public void onSetFailure(String error) {
                fail(error);
                remoteSet.countDown();
            }
        }, new SessionDescription(SessionDescription.Type.OFFER, offerSdp));
        await(remoteSet, 10000, "remote offer");
        if (negotiationError != null) {
            throw new IOException(negotiationError);
        }

        CountDownLatch answerCreated = new CountDownLatch(1);
        AtomicReference<SessionDescription> answer = new AtomicReference<>();
        created.createAnswer(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription description) {
                answer.set(description);
                answerCreated.countDown();
            }

            @Override
            public void onSetSuccess() {
            }

            @Override
            public void onCreateFailure(String error) {
                fail(error);
                answerCreated.countDown();
            }

            @Override
            public void onSetFailure(String error) {
                fail(error);
                answerCreated.countDown();
            }
        }, new MediaConstraints());
        await(answerCreated, 10000, "answer creation");
        SessionDescription localAnswer = answer.get();
        // await has already thrown on timeout, so a null here means a failure callback ran instead
        // of onCreateSuccess.
        if (localAnswer == null) {
            throw new IOException(
                    negotiationError == null
                            ? "WebRTC answer was not created."
                            : negotiationError);
        }

        CountDownLatch localSet = new CountDownLatch(1);
        created.setLocalDescription(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription description) {
            }

            @Override
            public void onSetSuccess() {
                localSet.countDown();
            }

            @Override
            public void onCreateFailure(String error) {
                fail(error);
                localSet.countDown();
            }

            @Override
            public void onSetFailure(String error) {
                fail(error);
                localSet.countDown();
            }
        }, localAnswer);
        await(localSet, 10000, "local answer");
        if (negotiationError != null) {
            throw new IOException(negotiationError);
        }

        // The 6-second gathering limit is not treated as an error. On timeout or interruption the
        // answer goes out with whatever candidates have arrived, and an interruption is re-flagged
        // on the thread.
        try {
            gatheringLatch.await(6, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }

        // Prefers the connection's current local description, which may already list gathered
        // candidates, over the answer as first created.
        SessionDescription localDescription = created.getLocalDescription();
        String answerDescription = localDescription != null
                ? localDescription.description
                : localAnswer.description;
        if (answerDescription == null || answerDescription.isEmpty()) {
            throw new IOException("WebRTC produced an empty answer SDP.");
        }
        // Trimming removes any trailing line break, so each appended line is joined with exactly
        // one CRLF.
        StringBuilder result = new StringBuilder(answerDescription.trim());
        synchronized (candidates) {
            for (IceCandidate candidate : candidates) {
                String line = candidate.sdp == null ? "" : candidate.sdp.trim();
                if (line.isEmpty()) {
                    continue;
                }
                // A candidate string such as "candidate:1 1 udp ..." becomes "a=candidate:1 1 udp
                // ...".
                String attribute = line.startsWith("a=") ? line : "a=" + line;
                // Skips a candidate whose text already appears anywhere in the answer, so
                // candidates carried in the local description are not added twice.
                if (!result.toString().contains(line)) {
                    result.append("\r\n").append(attribute);
                }
            }
        }
        // Signals to the remote side that no further candidates will follow this answer.
        if (!result.toString().contains("a=end-of-candidates")) {
            result.append("\r\na=end-of-candidates");
        }
        // Ends the last line with CRLF, since the appended lines carry no terminator of their own.
        if (!result.toString().endsWith("\n")) {
            result.append("\r\n");
        }
        Log.i(TAG, "WebRTC answer created; ice=" + created.iceGatheringState()
                + ", candidates=" + candidates.size() + ".");
        return result.toString();
    }

    /**
     * A loopback check in one process: a viewer session creates an offer, a host session answers
     * it, neither uses a STUN server, and the lengths of both are logged. Failures are logged
     * rather than thrown, and both sessions are always closed.
     */
    public static void runSelfTest(Context context) {
        WebRtcHostSession host = null;
        WebRtcViewerSession viewer = null;
        try {
            viewer = new WebRtcViewerSession(context, "");
            String offer = viewer.createOffer();
            Log.i(TAG, "Self-test viewer offer: " + offer.length() + " chars");
            host = new WebRtcHostSession(context, "");
            String answer = host.acceptOffer(offer);
            Log.i(TAG, "Self-test host answer: " + answer.length() + " chars");
        } catch (Exception exception) {
            Log.e(TAG, "WebRTC self-test failed: " + exception.getMessage(), exception);
        } finally {
            if (host != null) host.close();
            if (viewer != null) viewer.close();
        }
    }

    /**
     * Blocks until a channel is adopted or the session is closed. After close, or when wrapping
     * the channel failed, channelStream is null and the method throws, preferring negotiationError
     * as the message.
     */
    public DataChannelStream waitForDataChannel(long timeoutMillis) throws IOException {
        try {
            if (!dataChannelLatch.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
                throw new IOException("The WebRTC viewer did not open the data channel.");
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for the WebRTC data channel.", exception);
        }
        if (channelStream == null) {
            throw new IOException(
                    negotiationError == null
                            ? "The WebRTC data channel is unavailable."
                            : negotiationError);
        }
        return channelStream;
    }

    /**
     * Returns null before a channel is adopted and after close.
     */
    public DataChannelStream getChannelStream() {
        return channelStream;
    }

    /**
     * Reports FAILED when no connection exists, which covers both before acceptOffer and after
     * close, and also when the state query throws, so callers see a single failure value.
     */
    public PeerConnection.PeerConnectionState getConnectionState() {
        PeerConnection connection = peerConnection;
        if (connection == null) {
            return PeerConnection.PeerConnectionState.FAILED;
        }
        try {
            return connection.connectionState();
        } catch (Exception exception) {
            return PeerConnection.PeerConnectionState.FAILED;
        }
    }

    /**
     * Later failures overwrite earlier ones, and a null message gets a generic text.
     */
    private void fail(String error) {
        negotiationError = error == null ? "WebRTC negotiation failed." : error;
        Log.w(TAG, negotiationError);
    }

    /**
     * Turns a timeout or an interruption into an IOException that names the stage. On interruption
     * the thread's interrupt flag is restored.
     */
    private static void await(CountDownLatch latch, long timeoutMillis, String stage)
            throws IOException {
        try {
            if (!latch.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
                throw new IOException("WebRTC timed out during " + stage + ".");
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IOException("WebRTC was interrupted during " + stage + ".", exception);
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        // Tears down in order: the stream, then the channel (unregistering its observer before
        // disposing it), then the connection (closing it before disposing it). Each field is
        // nulled before its object is released. Errors are ignored so that every later step still
        // runs.
        DataChannelStream stream = channelStream;
        channelStream = null;
        if (stream != null) {
            stream.close();
        }
        DataChannel channel = dataChannel;
        dataChannel = null;
        if (channel != null) {
            try {
                channel.unregisterObserver();
            } catch (Exception ignored) {
            }
            try {
                channel.dispose();
            } catch (Exception ignored) {
            }
        }
        PeerConnection connection = peerConnection;
        peerConnection = null;
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception ignored) {
            }
            try {
                connection.dispose();
            } catch (Exception ignored) {
            }
        }
        // Wakes a thread blocked in waitForDataChannel, which then finds channelStream null and
        // throws.
        dataChannelLatch.countDown();
        Log.i(TAG, "WebRTC session closed.");
    }

    /**
     * Receives the connection's callbacks on WebRTC's thread. Only gathering completion, new
     * candidates and incoming data channels change session state; ICE connection changes are just
     * logged.
     */
    private final class Observer implements PeerConnection.Observer {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState state) {
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            Log.i(TAG, "ICE connection: " + state);
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
            // Intermediate gathering states are ignored. If gathering never completes, acceptOffer
            // continues once its 6-second wait runs out.
            if (state == PeerConnection.IceGatheringState.COMPLETE) {
                gatheringLatch.countDown();
            }
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            if (candidate != null) {
                // Null candidates are dropped, so acceptOffer can read candidate.sdp directly.
                candidates.add(candidate);
            }
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        @Override
        public void onAddStream(MediaStream stream) {
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
        }

        /**
         * Adopts the first channel that arrives with the expected label or with an empty or null
         * label. Channels with any other label are ignored and left undisposed.
         */
        @Override
        public void onDataChannel(DataChannel channel) {
            if (closed) {
                return;
            }
            if (channel == null) {
                return;
            }
            String label = channel.label();
            if (label != null && !label.isEmpty() && !CHANNEL_LABEL.equals(label)) {
                Log.i(TAG, "Ignoring WebRTC data channel '" + label + "'.");
                return;
            }
            // A second matching channel is disposed at once, so the session keeps exactly one
            // channel.
            if (dataChannel != null) {
                channel.dispose();
                return;
            }
            dataChannel = channel;
            // If wrapping the channel fails, dataChannel stays set but channelStream stays null.
            // The latch is still released below, so a waiter receives the recorded error instead
            // of timing out.
            try {
                channelStream = new DataChannelStream(channel);
                Log.i(TAG, "WebRTC data channel '" + label + "' received.");
            } catch (Exception exception) {
                fail("Could not attach the WebRTC data channel: " + exception.getMessage());
            }
            dataChannelLatch.countDown();
        }

        @Override
        public void onRenegotiationNeeded() {
        }

        @Override
        public void onAddTrack(
                RtpReceiver receiver,
                MediaStream[] streams) {
        }
    }

}
