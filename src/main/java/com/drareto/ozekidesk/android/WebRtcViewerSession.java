/*
 * Sets up the offering side of a WebRTC connection for a viewer and turns it into a byte stream
 * over a data channel. createOffer builds the peer connection and an ordered data channel, creates
 * and applies the local offer, waits for ICE gathering, and returns the offer SDP with the
 * gathered candidate lines appended. The caller then passes the remote answer to applyAnswer and
 * gets the stream from waitForChannel, in that order. Asynchronous observer callbacks become
 * blocking steps through CountDownLatch objects, and any failure a callback reports is stored in a
 * shared volatile field that is checked after each wait.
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
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public final class WebRtcViewerSession implements AutoCloseable {
    private static final String TAG = "DraretoDeskWebRtc";
    private static final String CHANNEL_LABEL = "ozekidesk";

    private final Context context;
    private final String stunUrl;
    /**
     * Filled by onIceCandidate on a WebRTC callback thread; iterating the synchronized list
     * requires holding its lock, as createOffer does.
     */
    private final List<org.webrtc.IceCandidate> candidates = Collections.synchronizedList(new ArrayList<>());
    /**
     * One-shot latch released by gathering COMPLETE or by close; once released, later waits on it
     * return at once.
     */
    private final CountDownLatch gatheringLatch = new CountDownLatch(1);
    private volatile PeerConnection peerConnection;
    private volatile DataChannel dataChannel;
    private volatile DataChannelStream channelStream;
    /**
     * Holds the most recent error from any SDP callback and is never cleared, so an error from
     * offer creation also makes applyAnswer throw.
     */
    private volatile String negotiationError;
    private volatile boolean closed;

    public WebRtcViewerSession(Context context, String stunUrl) {
        this.context = context.getApplicationContext();
        // A null URL becomes empty, which createOffer treats as no ICE server at all.
        this.stunUrl = stunUrl == null ? "" : stunUrl;
    }

    public String createOffer() throws Exception {
        PeerConnectionFactory factory = WebRtcHostSession.getFactory(context);
        if (factory == null) throw new IOException("WebRTC is unavailable on this Android device.");

        List<PeerConnection.IceServer> servers = new ArrayList<>();
        if (!stunUrl.isEmpty()) {
            servers.add(PeerConnection.IceServer.builder(stunUrl).createIceServer());
        }
        PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(servers);
        config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        config.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        config.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;

        PeerConnection pc = factory.createPeerConnection(config, new Observer());
        if (pc == null) throw new IOException("Could not create a WebRTC peer connection.");
        peerConnection = pc;

        DataChannel.Init init = new DataChannel.Init();
        init.ordered = true;
        // With both retransmit limits at -1 and ordered true, the channel is meant to be reliable
        // and in order rather than partially reliable.
        init.maxRetransmits = -1;
        init.maxRetransmitTimeMs = -1;
        // The channel is created before the offer so that the offer SDP includes the data channel
        // section.
        DataChannel channel = pc.createDataChannel(CHANNEL_LABEL, init);
        if (channel == null) throw new IOException("Could not create the WebRTC data channel.");
        dataChannel = channel;
        channelStream = new DataChannelStream(channel);

        CountDownLatch offerCreated = new CountDownLatch(1);
        AtomicReference<SessionDescription> offer = new AtomicReference<>();
        pc.createOffer(new SdpObserver() {
            @Override public void onCreateSuccess(SessionDescription description) {
                offer.set(description);
                offerCreated.countDown();
            }
            @Override public void onSetSuccess() {}
            // Failures also release the latch, so the caller does not wait the full timeout and
            // instead finds a null offer and throws the recorded error.
            @Override public void onCreateFailure(String error) { fail(error); offerCreated.countDown(); }
            @Override public void onSetFailure(String error) { fail(error); offerCreated.countDown(); }
        }, new MediaConstraints());
        // Each SDP step gets 10000 ms; expiry or interruption surfaces as an IOException naming
        // the stage.
        await(offerCreated, 10000, "offer creation");

        SessionDescription offerSdp = offer.get();
        if (offerSdp == null) {
            throw new IOException(negotiationError == null ? "WebRTC offer was not created." : negotiationError);
        }
        CountDownLatch localSet = new CountDownLatch(1);
        pc.setLocalDescription(new SdpObserver() {
            @Override public void onCreateSuccess(SessionDescription description) {}
            @Override public void onSetSuccess() { localSet.countDown(); }
            @Override public void onCreateFailure(String error) { fail(error); localSet.countDown(); }
            @Override public void onSetFailure(String error) { fail(error); localSet.countDown(); }
        }, offerSdp);
        await(localSet, 10000, "local offer");
        if (negotiationError != null) throw new IOException(negotiationError);

        // Wait briefly for ICE gathering so the gathered candidates can be
        // embedded in the returned offer SDP.
        try { gatheringLatch.await(6, TimeUnit.SECONDS); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); }

        // Reached either when gathering completes or after 6 seconds without completion; the offer
        // then carries whatever candidates have arrived so far.
        SessionDescription local = pc.getLocalDescription();
        // Falls back to the created offer text when the connection reports no local description.
        String description = local == null ? offerSdp.description : local.description;
        if (description == null || description.isEmpty()) throw new IOException("WebRTC produced an empty offer SDP.");
        StringBuilder combined = new StringBuilder(description.trim());
        synchronized (candidates) {
            for (org.webrtc.IceCandidate candidate : candidates) {
                String line = candidate.sdp == null ? "" : candidate.sdp.trim();
                if (line.isEmpty()) continue;
                String forSdp = line.startsWith("a=") ? line : "a=" + line;
                // A candidate is skipped when its trimmed text already appears anywhere in the
                // SDP; otherwise it is added as an attribute line, e.g. "candidate:1 1 udp ..."
                // becomes "a=candidate:1 1 udp ...".
                if (!combined.toString().contains(line)) combined.append("\r\n").append(forSdp);
            }
        }
        // Marks the candidate list as final, since no candidates are sent after the offer.
        if (!combined.toString().contains("a=end-of-candidates")) {
            combined.append("\r\na=end-of-candidates");
        }
        // Ensures the SDP ends with a line break after its last attribute.
        if (!combined.toString().endsWith("\n")) combined.append("\r\n");
        Log.i(TAG, "WebRTC offer created; candidates=" + candidates.size() + ".");
        return combined.toString();
    }

    public void applyAnswer(String sdp) throws IOException {
        PeerConnection pc = peerConnection;
        if (pc == null) throw new IOException("WebRTC is not initialized.");
        CountDownLatch remoteSet = new CountDownLatch(1);
        pc.setRemoteDescription(new SdpObserver() {
            @Override public void onCreateSuccess(SessionDescription description) {}
            @Override public void onSetSuccess() { remoteSet.countDown(); }
            @Override public void onCreateFailure(String error) { fail(error); remoteSet.countDown(); }
            @Override public void onSetFailure(String error) { fail(error); remoteSet.countDown(); }
        }, new SessionDescription(SessionDescription.Type.ANSWER, sdp));
        await(remoteSet, 10000, "remote answer");
        // Needed because a set failure still releases the latch, so reaching this line without a
        // timeout does not by itself mean success.
        if (negotiationError != null) throw new IOException(negotiationError);
    }

    public DataChannelStream waitForChannel(long timeoutMs) throws IOException {
        DataChannelStream stream = channelStream;
        if (stream == null) throw new IOException("WebRTC data channel is unavailable.");
        // Uses the stream current at call time, which onDataChannel may have installed; after
        // close this throws because the field is null.
        stream.waitForOpen(timeoutMs);
        return stream;
    }

    private void fail(String error) {
        negotiationError = error == null ? "WebRTC negotiation failed." : error;
        Log.w(TAG, negotiationError);
    }

    /**
     * Restores the thread's interrupt flag before wrapping the interruption, so callers further up
     * can still see it.
     */
    private static void await(CountDownLatch latch, long timeoutMs, String stage) throws IOException {
        try {
            if (!latch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                throw new IOException("WebRTC timed out during " + stage + ".");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("WebRTC was interrupted during " + stage + ".", e);
        }
    }

    @Override public void close() {
        // Repeated calls return early.
        if (closed) return;
        closed = true;
        // Each field is nulled before its object is released, so later applyAnswer or
        // waitForChannel calls fail with an IOException.
        DataChannelStream stream = channelStream;
        channelStream = null;
        if (stream != null) stream.close();
        DataChannel channel = dataChannel;
        dataChannel = null;
        if (channel != null) {
            try { channel.dispose(); } catch (Exception ignore) {}
        }
        PeerConnection pc = peerConnection;
        peerConnection = null;
        if (pc != null) {
            // Each release step swallows its own exception so the remaining steps still run.
            try { pc.close(); } catch (Exception ignore) {}
            try { pc.dispose(); } catch (Exception ignore) {}
        }
        // Wakes a createOffer thread still blocked in the gathering wait, so closing does not
        // leave it waiting out the 6 seconds.
        gatheringLatch.countDown();
    }

    private final class Observer implements PeerConnection.Observer {
        @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            Log.i(TAG, "Viewer ICE connection: " + state);
        }
        @Override public void onIceConnectionReceivingChange(boolean receiving) {}
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
            // Only the COMPLETE state releases the wait; earlier gathering states are ignored.
            if (state == PeerConnection.IceGatheringState.COMPLETE) gatheringLatch.countDown();
        }
        @Override public void onIceCandidate(org.webrtc.IceCandidate candidate) {
            if (candidate != null) candidates.add(candidate);
        }
        @Override public void onIceCandidatesRemoved(org.webrtc.IceCandidate[] removed) {}
        @Override public void onAddStream(MediaStream stream) {}
        @Override public void onRemoveStream(MediaStream stream) {}
        @Override public void onDataChannel(DataChannel incomingChannel) {
            if (closed || incomingChannel == null) return;
            // Keeps the first channel: a remote-opened channel is adopted only when none exists,
            // which after createOffer means it is normally ignored.
            if (dataChannel == null) {
                dataChannel = incomingChannel;
                channelStream = new DataChannelStream(incomingChannel);
            }
        }
        @Override public void onRenegotiationNeeded() {}
        @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {}
    }
}
