/*
 * Runs the host side of a remote desktop: several transport paths stay open at once, and each one
 * that gets a viewer hands a FrameStream to one shared login routine. Relay slot threads, a direct
 * TCP accept loop, UDP punch sessions requested through rendezvous, and WebRTC data channels
 * negotiated over relay signaling all end in runLogin. runLogin checks the password hash, reserves
 * a slot from a shared counter and runs a HostSession on the calling thread until it ends.
 * Concurrent sets track live connections, streams, sessions and worker threads so that stop() can
 * close them and join the threads. A rendezvous loop registers the host, keeps it alive with pings
 * and passes on UDP punch requests; readiness is reported once the enabled registrations have
 * succeeded.
 */
package com.drareto.ozekidesk.android;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the Android host: relay slots, an optional direct TCP listener, UDP hole punching,
 * WebRTC sessions and rendezvous registration.
 *
 * <p>Viewers are accepted after a successful login, up to {@link DeskSettings#maxViewers}
 * at a time.</p>
 */
public final class HostEngine {
    private static final String TAG = "DraretoDeskHost";

    /**
     * Callback sink for status text and log lines. onReady is raised by maybeReportReady at most
     * once per start, because readyReported is cleared only in stop().
     */
    public interface Listener {
        void onStatus(String status);
        void onLog(String line);
        default void onReady() {}
    }

    private final Context context;
    /**
     * Settings are shared with every HostSession; updatePassword writes its password field in
     * place.
     */
    private final DeskSettings settings;
    private final CaptureEngine capture;
    private final Listener listener;
    /**
     * Holds the sessions currently running, and its size is the viewer count shown in status and
     * log lines. Admission is decided by sessionSlots, not by this set.
     */
    private final Set<HostSession> sessions = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Outbound TLS client connections to the relay and the rendezvous server, kept so stop() can
     * close them while their threads are blocked reading.
     */
    private final Set<TlsSupport.Connection> connections = ConcurrentHashMap.newKeySet();
    /**
     * Server-side TLS layers over relay, direct and UDP transports; each worker removes its own
     * entry in its finally block.
     */
    private final Set<TlsServerStream> tlsStreams = ConcurrentHashMap.newKeySet();
    private final Set<Socket> directSockets = ConcurrentHashMap.newKeySet();
    /**
     * Keyed by the 64-bit session id parsed from a rendezvous punch request; the UDP receive loop
     * looks up each data datagram here to find its stream.
     */
    private final Map<Long, UdpReliableStream> udpSessions = new ConcurrentHashMap<>();
    /**
     * One thread per punch session; each thread removes itself when it finishes.
     */
    private final Set<Thread> udpWorkers = ConcurrentHashMap.newKeySet();
    private final Set<WebRtcHostSession> webRtcSessions = ConcurrentHashMap.newKeySet();
    private final Set<Thread> webRtcWorkers = ConcurrentHashMap.newKeySet();
    /**
     * Set in start() from the WebRTC factory initialization. It gates incoming offers and the
     * WebRtc flag in the rendezvous hello.
     */
    private volatile boolean webRtcAvailable;
    /**
     * Serializes sends on the one shared punch socket, which both the probe loop and each
     * UdpReliableStream created here use through sendUdp.
     */
    private final Object udpSendLock = new Object();
    /**
     * Counts admitted viewers. reserveSlot raises it before a session object exists and
     * releaseSlot lowers it after the session ends, so it can briefly differ from sessions.size().
     */
    private final AtomicInteger sessionSlots = new AtomicInteger();
    /**
     * Long-lived threads started from start(); stop() interrupts and joins each one.
     * Per-connection direct threads are not added here.
     */
    private final List<Thread> workers = new ArrayList<>();

    private volatile boolean running;
    /**
     * relayReady is set when any relay slot registers, and rendezvousReady when a rendezvous
     * acknowledgement says Ok. Both feed maybeReportReady and are cleared only by stop().
     */
    private volatile boolean relayReady;
    private volatile boolean rendezvousReady;
    /**
     * Ensures the ready notification fires once per start, even though several relay slots and
     * reconnects call maybeReportReady.
     */
    private volatile boolean readyReported;
    private volatile ServerSocket directServer;
    private volatile Thread rendezvousPinger;
    private volatile TlsSupport.Connection rendezvousConnection;
    private volatile HostServices services;
    private volatile DatagramSocket udpSocket;
    private Thread rendezvousThread;
    private Thread directThread;
    private Thread udpReceiveThread;
    private Thread udpProbeThread;
    /**
     * Set by the first OK probe reply. After that, the probe loop stops logging each round it
     * sends.
     */
    private volatile boolean udpProbeReported;
    /**
     * SHA-256 of the current password, compared with MessageDigest.isEqual in authenticate(). It
     * is volatile so that a change made by updatePassword is seen by login threads.
     */
    private volatile byte[] expectedPasswordHash;

    public HostEngine(Context context, DeskSettings settings, CaptureEngine capture,
                      Listener listener) {
        this.context = context;
        this.settings = settings;
        this.capture = capture;
        this.listener = listener;
        // The expected hash is computed once here, so each login only hashes the password the
        // viewer sent.
        this.expectedPasswordHash = sha256(settings.password);
    }

    /** Replaces the host access password; later logins are checked against it. */
    public void updatePassword(String password) {
        // Null or empty input is ignored and the old password stays in force. Only authenticate()
        // reads the hash, so viewers already connected are not touched.
        if (password != null && !password.isEmpty()) {
            settings.password = password;
            expectedPasswordHash = sha256(password);
            log("Host access password updated; new logins use the new password.");
        }
    }

    public int getSessionCount() {
        return sessions.size();
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        // A second call while running returns without starting anything.
        if (running) {
            return;
        }
        // Set before any thread starts, because every loop started below exits as soon as it reads
        // false.
        running = true;
        log("Host " + DeskSettings.formatRemoteId(settings.id)
                + " starting on " + android.os.Build.MODEL + ".");
        log("Relay: " + settings.relayHost + ":" + settings.relayPort
                + " | Rendezvous: " + settings.rendezvousHost
                + ":" + settings.rendezvousPort);
        log("Web sessions: browser viewers can connect with this Remote ID and the host "
                + "password through the Drareto Desk web page.");
        // A single services object is handed to every HostSession and also consulted for audio
        // support in the login response; stop() closes it and clears the field.
        services = new HostServices(context, capture);
        if (!InputController.isAvailable()) {
            log("Remote control is not enabled: turn on the Drareto Desk accessibility service to "
                    + "allow taps, swipes and typing.");
        }
        if (settings.registerWithRelay) {
            // One relay slot thread per allowed viewer, numbered from 1, so each concurrent viewer
            // can pair on its own relay connection; with maxViewers at 0 none start.
            for (int slot = 1; slot <= settings.maxViewers; slot++) {
                final int slotNumber = slot;
                Thread t = new Thread(() -> relaySlotLoop(slotNumber),
                        "DraretoDeskRelaySlot-" + slotNumber);
                t.setDaemon(true);
                workers.add(t);
                t.start();
            }
            log("Relay host slots: " + settings.maxViewers + " (one per concurrent viewer).");
        }
        if (settings.listenDirectly) {
            directThread = new Thread(this::directListenLoop, "DraretoDeskDirectListener");
            directThread.setDaemon(true);
            workers.add(directThread);
            directThread.start();
        }
        // The UDP socket binds the same port number as the direct TCP listener, since the two use
        // different protocols.
        if (settings.enableUdpHolePunch) {
            startUdpPuncher();
        }
        if (settings.enableWebRtc) {
            // Initialized before the rendezvous thread starts, so the first hello it sends already
            // carries the correct WebRtc flag.
            webRtcAvailable = WebRtcHostSession.initializeFactory(context);
            log(webRtcAvailable
                    ? "WebRTC data-channel host enabled (stun=" + settings.resolveStunUrl() + ")."
                    : "WebRTC is unavailable; viewers will fall back to UDP or relay.");
        }
        if (settings.registerWithRendezvous) {
            rendezvousThread = new Thread(this::rendezvousLoop, "DraretoDeskRendezvous");
            rendezvousThread.setDaemon(true);
            workers.add(rendezvousThread);
            rendezvousThread.start();
        }
        // Reports ready at once when neither relay nor rendezvous registration is enabled;
        // otherwise the registering threads call it again after they succeed.
        maybeReportReady();
    }

    /**
     * Teardown order matters. Listeners and sockets are closed first so blocked accept, receive
     * and read calls fail, then sessions and services are stopped, and finally threads are
     * interrupted and joined. The method is synchronized so overlapping calls run one at a time,
     * and the running check turns later calls into no-ops.
     */
    public synchronized void stop() {
        if (!running) {
            return;
        }
        // Cleared before anything is closed, so every loop treats the resulting exceptions as
        // shutdown and returns quietly instead of logging or reconnecting.
        running = false;
        log("Host service stopping.");
        try {
            if (directServer != null) {
                directServer.close();
            }
        } catch (Exception ignored) {
            // Closing the listener makes accept() unblock during shutdown.
        }
        directServer = null;
        // The field is cleared before the socket is closed, so sendUdp and the receive loop find
        // no socket during teardown.
        DatagramSocket udp = udpSocket;
        udpSocket = null;
        if (udp != null) {
            try { udp.close(); } catch (Exception ignored) {}
        }
        // Iterates over a snapshot because worker threads remove their own entries from these
        // collections while this runs.
        for (UdpReliableStream stream : udpSessions.values().toArray(new UdpReliableStream[0])) {
            try { stream.close(); } catch (Exception ignored) {}
        }
        udpSessions.clear();
        // Sessions are stopped before services are closed, because each session was built with the
        // services object.
        for (HostSession session : sessions.toArray(new HostSession[0])) {
            try { session.stop(); } catch (Exception ignored) {}
        }
        sessions.clear();
        HostServices hostServices = services;
        services = null;
        if (hostServices != null) {
            hostServices.close();
        }
        for (TlsSupport.Connection connection
                : connections.toArray(new TlsSupport.Connection[0])) {
            connection.close();
        }
        connections.clear();
        for (TlsServerStream stream : tlsStreams.toArray(new TlsServerStream[0])) {
            try { stream.close(); } catch (Exception ignored) {}
        }
        tlsStreams.clear();
        for (Socket socket : directSockets.toArray(new Socket[0])) {
            try { socket.close(); } catch (Exception ignored) {}
        }
        directSockets.clear();
        if (rendezvousPinger != null) {
            rendezvousPinger.interrupt();
            rendezvousPinger = null;
        }
        // Each join waits at most 2 seconds, so a thread that ignores interruption delays stop()
        // but cannot hang it. If stop() itself is interrupted, the interrupt flag is restored and
        // the loop moves on.
        for (Thread worker : workers.toArray(new Thread[0])) {
            worker.interrupt();
            try {
                worker.join(2000);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        workers.clear();
        for (Thread worker : udpWorkers.toArray(new Thread[0])) {
            worker.interrupt();
            try { worker.join(2000); } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        udpWorkers.clear();
        for (WebRtcHostSession session : webRtcSessions.toArray(new WebRtcHostSession[0])) {
            try { session.close(); } catch (Exception ignored) {}
        }
        webRtcSessions.clear();
        for (Thread worker : webRtcWorkers.toArray(new Thread[0])) {
            worker.interrupt();
            try { worker.join(2000); } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        webRtcWorkers.clear();
        webRtcAvailable = false;
        // These two threads were also added to workers and have already been interrupted and
        // joined above; here only the fields are cleared.
        if (udpReceiveThread != null) {
            udpReceiveThread.interrupt();
            udpReceiveThread = null;
        }
        if (udpProbeThread != null) {
            udpProbeThread.interrupt();
            udpProbeThread = null;
        }
        // The slot counter and readiness flags are reset so a later start() begins from zero and
        // can report ready again.
        sessionSlots.set(0);
        relayReady = false;
        rendezvousReady = false;
        readyReported = false;
        listener.onStatus("Stopped");
        log("Host service stopped.");
    }

    private void startUdpPuncher() {
        try {
            // The socket is created unbound so that address reuse can be enabled before bind(),
            // since the option has to be set before binding to take effect.
            DatagramSocket socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(settings.directPort));
            udpSocket = socket;
            udpReceiveThread = new Thread(this::udpReceiveLoop, "DraretoDeskUdpListener");
            udpReceiveThread.setDaemon(true);
            workers.add(udpReceiveThread);
            udpReceiveThread.start();
            // Probes go only to the rendezvous server, so the probe thread starts only when
            // rendezvous registration is enabled.
            if (settings.registerWithRendezvous) {
                udpProbeThread = new Thread(this::udpProbeLoop, "DraretoDeskUdpProbe");
                udpProbeThread.setDaemon(true);
                workers.add(udpProbeThread);
                udpProbeThread.start();
            }
            log("UDP hole-punch listener started on port " + settings.directPort + ".");
        } catch (Exception ex) {
            log("UDP hole-punch listener unavailable on port " + settings.directPort
                    + ": " + ex.getMessage());
            // Any socket already assigned is closed and the field cleared, so later punch requests
            // see udpSocket as null and are ignored.
            DatagramSocket partial = udpSocket;
            udpSocket = null;
            if (partial != null) {
                partial.close();
            }
        }
    }

    /**
     * Demultiplexes the shared punch socket. Short OZKU1 text replies are consumed here, and every
     * other datagram is routed by session id to its UdpReliableStream. The buffer and the
     * one-element out-arrays are reused, and each packet is handled completely before the next
     * receive overwrites them.
     */
    private void udpReceiveLoop() {
        byte[] packetBuffer = new byte[2048];
        long[] packetSessionId = new long[1];
        int[] packetKind = new int[1];
        while (running) {
            DatagramSocket socket = udpSocket;
            if (socket == null || socket.isClosed()) {
                return;
            }
            try {
                DatagramPacket packet = new DatagramPacket(packetBuffer, packetBuffer.length);
                socket.receive(packet);
                int length = packet.getLength();
                // Only packets of 256 bytes or less are tried as probe text; a 1200-byte data
                // packet, for example, goes straight to session parsing.
                if (length <= 256) {
                    String probe = new String(
                            packetBuffer, 0, length, StandardCharsets.US_ASCII).trim();
                    if (probe.startsWith("OZKU1")) {
                        // Only the first OK reply is logged; every OZKU1 packet is then dropped by
                        // the continue.
                        if (probe.startsWith("OZKU1 OK") && !udpProbeReported) {
                            udpProbeReported = true;
                            Log.i(TAG, "UDP probe observed endpoint: " + probe);
                        }
                        continue;
                    }
                }
                // tryReadSession fills the session id and kind out-parameters; datagrams it cannot
                // parse are dropped.
                if (!UdpReliableStream.tryReadSession(
                        packetBuffer, length, packetSessionId, packetKind)) {
                    continue;
                }
                UdpReliableStream stream = udpSessions.get(packetSessionId[0]);
                if (stream == null || !(packet.getSocketAddress() instanceof InetSocketAddress)) {
                    continue;
                }
                InetSocketAddress remote = (InetSocketAddress) packet.getSocketAddress();
                // A datagram is delivered only if both its source address and its port equal the
                // viewer endpoint the stream was created for. A packet with a known id from any
                // other endpoint is dropped.
                if (stream.getRemote().getAddress().equals(remote.getAddress())
                        && stream.getRemote().getPort() == remote.getPort()) {
                    stream.handleDatagram(packetBuffer, length);
                }
            } catch (Exception ex) {
                // While the host runs and the socket is open, an error is logged and the loop
                // continues; once stop() has closed the socket, the exception ends the thread.
                if (running && !socket.isClosed()) {
                    log("UDP receive error: " + ex.getMessage());
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Every 20 seconds, resolves the rendezvous host to IPv4 again and sends the ASCII probe
     * carrying this host id to it. A failed round is logged at debug level and retried on the next
     * one, and interruption ends the thread.
     */
    private void udpProbeLoop() {
        byte[] probe = ("OZKU1 host " + settings.id + "\n")
                .getBytes(StandardCharsets.US_ASCII);
        while (running) {
            try {
                InetAddress address = resolveIPv4(settings.rendezvousHost);
                DatagramSocket socket = udpSocket;
                if (address != null && socket != null) {
                    InetSocketAddress rendezvous =
                            new InetSocketAddress(address, settings.rendezvousPort);
                    // Three copies go out each round, so losing one or two datagrams still
                    // delivers the probe.
                    for (int i = 0; i < 3; i++) {
                        sendUdp(probe, rendezvous);
                    }
                    if (!udpProbeReported) {
                        Log.i(TAG, "UDP host probe sent to " + rendezvous + ".");
                    }
                }
            } catch (Exception ex) {
                if (!running) {
                    return;
                }
                Log.d(TAG, "UDP host probe failed: " + ex.getMessage());
            }
            try {
                Thread.sleep(20000);
            } catch (InterruptedException stop) {
                return;
            }
        }
    }

    /**
     * Shared by the probe loop and by each punch stream as its send callback. Once the socket is
     * gone it throws IOException, so callers see the shutdown as a send failure.
     */
    private void sendUdp(byte[] datagram, InetSocketAddress remote) throws IOException {
        synchronized (udpSendLock) {
            DatagramSocket socket = udpSocket;
            if (socket == null || socket.isClosed()) {
                throw new IOException("The UDP punch socket is closed.");
            }
            socket.send(new DatagramPacket(datagram, datagram.length, remote));
        }
    }

    /** Rendezvous asked this host to open a UDP session towards a viewer endpoint. */
    private void handlePunchRequest(JSONObject request) {
        // Ignored when punching is disabled or the punch socket failed to bind.
        if (!settings.enableUdpHolePunch || udpSocket == null) {
            return;
        }
        String sessionHex = request.optString("SessionId", "");
        String address = request.optString("ViewerUdpAddress", "");
        int port = request.optInt("ViewerUdpPort", 0);
        // The session id must be exactly 16 hex digits, which is 64 bits. A request with a
        // malformed id, an empty address or a port outside 1–65535 is dropped silently.
        if (sessionHex.length() != 16 || address.isEmpty() || port < 1 || port > 65535) {
            return;
        }
        // Caps punch sessions at twice maxViewers; with 2 viewers allowed, a fifth request is
        // ignored while four streams are registered.
        if (udpSessions.size() >= settings.maxViewers * 2) {
            return;
        }
        try {
            // parseUnsignedLong accepts ids with the top bit set, so ffffffffffffffff parses to
            // -1. A non-hex string throws and is logged by the catch below.
            long sessionId = Long.parseUnsignedLong(sessionHex, 16);
            // A host name here would be resolved through DNS; only an IPv4 result continues.
            InetAddress viewerAddress = InetAddress.getByName(address);
            if (!(viewerAddress instanceof Inet4Address)) {
                log("UDP punch skipped: viewer endpoint is not IPv4.");
                return;
            }
            InetSocketAddress viewer = new InetSocketAddress(viewerAddress, port);
            UdpReliableStream stream = UdpReliableStream.createServer(
                    sessionId, viewer, this::sendUdp);
            // putIfAbsent keeps the first stream for a repeated session id; the new duplicate is
            // closed and the request ends.
            if (udpSessions.putIfAbsent(sessionId, stream) != null) {
                stream.close();
                return;
            }
            log("UDP punch session " + sessionHex + " started for viewer "
                    + request.optString("ViewerId", "?") + " at " + viewer + ".");
            Thread worker = new Thread(() -> acceptUdpSession(stream),
                    "DraretoDeskUdpSession-" + sessionHex);
            worker.setDaemon(true);
            udpWorkers.add(worker);
            worker.start();
        } catch (Exception ex) {
            log("UDP punch request rejected: " + ex.getMessage());
        }
    }

    /**
     * Runs on a separate thread for each punch session. It waits up to 3 seconds for the UDP
     * handshake, runs the TLS server role over the reliable stream, and passes the first login
     * frame to runLogin. The finally block removes the map entry only if it still points to this
     * stream, and always closes the stream.
     */
    private void acceptUdpSession(UdpReliableStream stream) {
        TlsServerStream serverTls = null;
        FrameStream frames = null;
        try {
            stream.waitForHandshake(3000);
            serverTls = TlsSupport.acceptServer(stream.getInputStream(), stream.getOutputStream(),
                    context);
            tlsStreams.add(serverTls);
            frames = new FrameStream(serverTls.getInputStream(), serverTls.getOutputStream());
            FrameStream.Frame loginFrame = frames.read();
            if (loginFrame == null) {
                throw new IOException("UDP viewer closed during login.");
            }
            // 18: error frame, 2: login request.
            if (loginFrame.type == 18) {
                log("UDP viewer error: "
                        + loginFrame.json().optString("Message", "unknown"));
                return;
            }
            if (loginFrame.type != 2) {
                frames.writeJson(18, Protocol.error("Expected a login request."));
                return;
            }
            log("UDP punch accepted; end-to-end TLS established with "
                    + stream.getRemote() + ".");
            // Closing the UDP stream is passed to the session as its abort action.
            runLogin(frames, loginFrame.json(), "UDP hole punch", stream::close);
        } catch (Exception ex) {
            if (running) {
                log("UDP punch session ended: " + ex.getMessage());
            }
        } finally {
            if (frames != null) {
                try { frames.close(); } catch (Exception ignored) {}
            }
            if (serverTls != null) {
                tlsStreams.remove(serverTls);
                try { serverTls.close(); } catch (Exception ignored) {}
            }
            udpSessions.remove(stream.getSessionId(), stream);
            stream.close();
            udpWorkers.remove(Thread.currentThread());
        }
    }

    /**
     * Answers a WebRTC offer received over relay signaling and starts a worker that waits
     * for the viewer's data channel.
     */
    private void startWebRtcSignaling(FrameStream signalingFrames, JSONObject offer, int slotId) {
        // A refusal is sent as an error frame on the signaling stream. Write failures are ignored
        // because the relay slot closes that stream and re-registers right after this returns.
        if (!settings.enableWebRtc || !webRtcAvailable) {
            try {
                signalingFrames.writeJson(18,
                        Protocol.error("WebRTC is disabled or unavailable on this Android host."));
            } catch (IOException ignored) {}
            log("Refused a WebRTC offer; the viewer will fall back to UDP or relay.");
            return;
        }
        String sdp = offer.optString("Sdp", "");
        if (sdp.isEmpty()) {
            try {
                signalingFrames.writeJson(18,
                        Protocol.error("WebRTC offer has no SDP."));
            } catch (IOException ignored) {}
            return;
        }
        WebRtcHostSession webrtcSession =
                new WebRtcHostSession(context, settings.resolveStunUrl());
        try {
            String answer = webrtcSession.acceptOffer(sdp);
            JSONObject answerFrame = new JSONObject();
            answerFrame.put("Type", "answer");
            answerFrame.put("Sdp", answer);
            answerFrame.put("SessionId", offer.optString("SessionId", ""));
            // Candidates is always sent as an empty array here; only the SDP answer text is filled
            // in.
            answerFrame.put("Candidates", new JSONArray());
            // 25: WebRTC answer frame.
            signalingFrames.writeJson(25, answerFrame);
            // The session is added only after the answer is written, so a failed negotiation never
            // enters webRtcSessions and is closed in the catch instead.
            webRtcSessions.add(webrtcSession);
            log("WebRTC answer sent through relay slot " + slotId + " ("
                    + answer.length() + " bytes SDP); waiting for the data channel.");
            // A separate worker waits for the data channel, because the calling relay slot thread
            // continues at once and closes its signaling frames.
            Thread worker = new Thread(() -> runWebRtcSession(webrtcSession),
                    "DraretoDeskWebRtcSession");
            worker.setDaemon(true);
            webRtcWorkers.add(worker);
            worker.start();
        } catch (Exception ex) {
            log("WebRTC negotiation failed: " + ex.getMessage());
            try {
                signalingFrames.writeJson(18,
                        Protocol.error("WebRTC negotiation failed: " + ex.getMessage()));
            } catch (IOException ignored) {}
            webrtcSession.close();
        }
    }

    /** Waits for the viewer's data channel and runs the normal login over it. */
    private void runWebRtcSession(WebRtcHostSession webrtcSession) {
        DataChannelStream channel = null;
        FrameStream frames = null;
        try {
            // Waits up to 20 seconds for the viewer's data channel, then up to 5 more for it to
            // open. Any failure here is caught below, and the finally block closes the channel and
            // the session.
            channel = webrtcSession.waitForDataChannel(20000);
            channel.waitForOpen(5000);
            frames = new FrameStream(channel.getInputStream(), channel.getOutputStream());
            FrameStream.Frame loginFrame = frames.read();
            if (loginFrame == null) {
                throw new IOException("WebRTC viewer closed during login.");
            }
            if (loginFrame.type == 18) {
                log("WebRTC viewer error: "
                        + loginFrame.json().optString("Message", "unknown"));
                return;
            }
            if (loginFrame.type != 2) {
                frames.writeJson(18, Protocol.error("Expected a login request."));
                return;
            }
            log("WebRTC data channel established; login received.");
            // Passes the channel's buffered-amount supplier to the session and sets the web-tunnel
            // flag to false; closing the whole WebRTC session is the abort action.
            runLogin(frames, loginFrame.json(),
                    "WebRTC (UDP)", webrtcSession::close, false, channel::bufferedAmount);
        } catch (Exception ex) {
            if (running) {
                log("WebRTC session ended: " + ex.getMessage());
            }
        } finally {
            if (frames != null) {
                try { frames.close(); } catch (Exception ignored) {}
            }
            if (channel != null) {
                try { channel.close(); } catch (Exception ignored) {}
            }
            webRtcSessions.remove(webrtcSession);
            webrtcSession.close();
            webRtcWorkers.remove(Thread.currentThread());
        }
    }

    /**
     * Returns the first IPv4 address the name resolves to, or null if there is none or lookup
     * fails; callers skip that round on null.
     */
    private static InetAddress resolveIPv4(String host) {
        try {
            for (InetAddress address : InetAddress.getAllByName(host)) {
                if (address instanceof Inet4Address) {
                    return address;
                }
            }
        } catch (Exception ignored) {
            // A misconfigured or temporarily unavailable server must not stop the host.
        }
        return null;
    }

    /**
     * Each slot keeps one relay registration waiting for a pairing notice, serves one viewer on it
     * (or hands off a WebRTC offer), then reconnects. The retry backoff doubles from 1 s to a 30 s
     * cap: 1, 2, 4, 8, 16, then 30 s. It is reset to 1 s after a login that ran for at least 10 s
     * and after an idle wait for a pairing timed out.
     */
    private void relaySlotLoop(int slotNumber) {
        // Slots start staggered by 2.5 s each, so slot 3 waits 5 s before its first registration.
        if (slotNumber > 1) {
            sleepQuietly((long) (slotNumber - 1) * 2500L);
        }
        long backoff = 1000;
        while (running) {
            TlsSupport.Connection connection = null;
            TlsServerStream serverTls = null;
            FrameStream frames = null;
            long attemptStarted = System.currentTimeMillis();
            try {
                connection = TlsSupport.connectClient(settings.relayHost, settings.relayPort,
                        10000, 45000);
                connections.add(connection);

                FrameStream controlFrames = new FrameStream(connection.input, connection.output);
                JSONObject hello = Protocol.helloHost(settings.id);
                hello.put("Platform", "Android");
                controlFrames.writeJson(1, hello);
                // While the slot is idle waiting for a pairing, reads time out after 45 s; the
                // timeout takes the SocketTimeoutException branch, and the slot re-registers after
                // the shortest backoff sleep.
                connection.socket.setSoTimeout(45000);
                log("Relay slot " + slotNumber + " registered; waiting for a viewer.");
                // A single registered slot is enough to count the relay side as ready.
                relayReady = true;
                maybeReportReady();

                FrameStream.Frame pairFrame = controlFrames.read();
                // stop() may close the connection while read() is blocked; checking running first
                // stops that from being treated as a relay error.
                if (!running) {
                    break;
                }
                if (pairFrame == null) {
                    throw new IOException("Relay closed the host connection.");
                }
                if (pairFrame.type == 18) {
                    throw new IOException("Relay error: "
                            + pairFrame.json().optString("Message", "unknown"));
                }
                // 1: relay pairing notice.
                if (pairFrame.type != 1) {
                    throw new IOException("Unexpected relay control frame "
                            + pairFrame.type + ".");
                }
                // The Web flag in the pairing notice chooses plain frames on the relay stream
                // instead of a nested TLS handshake.
                boolean webBrowserSession = pairFrame.json().optBoolean("Web", false);
                if (webBrowserSession) {
                    // A web tunnel viewer sends plain frames on the relay connection itself.
                    frames = controlFrames;
                    log("Relay slot " + slotNumber + " paired with a web tunnel viewer.");
                } else {
                    // Paired: run the TLS server role end-to-end over the relay stream.
                    connection.socket.setSoTimeout(20000);
                    // The handshake has 20 s, then the login frame has 30 s. The timeout is
                    // cleared to 0, meaning no limit, once a login starts, so an idle session is
                    // not cut off.
                    serverTls = TlsSupport.acceptServer(
                            connection.input, connection.output, context);
                    tlsStreams.add(serverTls);
                    frames = new FrameStream(serverTls.getInputStream(), serverTls.getOutputStream());
                    connection.socket.setSoTimeout(30000);
                    log("Relay slot " + slotNumber + " paired; end-to-end TLS established.");
                }

                FrameStream.Frame loginFrame = frames.read();
                if (loginFrame == null) {
                    throw new IOException("Viewer closed the connection during login.");
                }
                // 24: WebRTC offer.
                if (loginFrame.type == 24) {
                    // The continue still runs the finally below, which closes these signaling
                    // frames and the relay connection. It also skips the backoff sleep, while the
                    // WebRTC worker carries on by itself.
                    startWebRtcSignaling(frames, loginFrame.json(), slotNumber);
                    // WebRTC media/input now runs over its data channel; re-register at once.
                    continue;
                } else if (loginFrame.type == 18) {
                    log("Viewer error during login: "
                            + loginFrame.json().optString("Message", "unknown"));
                    // A viewer error during login also re-registers at once, without the backoff
                    // sleep.
                    continue;
                } else if (loginFrame.type != 2) {
                    // Any other first frame gets an error reply; the thrown exception is then
                    // logged and the slot takes the backoff path.
                    frames.writeJson(18, Protocol.error("Expected a login request."));
                    throw new IOException("Unexpected first session frame "
                            + loginFrame.type + ".");
                } else {
                    // Authentication and session-slot reservation happen inside runLogin().
                    connection.socket.setSoTimeout(0);
                    final TlsSupport.Connection finalConnection = connection;
                    // Closing the whole relay connection is the abort action. On a web tunnel the
                    // viewer is flagged as web even if its client name does not match.
                    runLogin(frames, loginFrame.json(), webBrowserSession
                            ? "Relay (web)" : "Relay (TLS)",
                            finalConnection::close, webBrowserSession, null);
                    // A session of 10 s or more resets the backoff; a quick rejection, such as a
                    // wrong password refused after 2 s, leaves it doubling.
                    if (System.currentTimeMillis() - attemptStarted >= 10000) {
                        backoff = 1000;
                    }
                }
            } catch (SocketTimeoutException e) {
                if (running) {
                    log("Relay slot " + slotNumber + " timed out; reconnecting.");
                }
                // An idle registration is no failure, so it does not grow the backoff.
                if (connection != null && serverTls == null && frames == null) {
                    backoff = 1000;
                }
            } catch (Exception e) {
                // Messages containing "Socket closed" are not logged, since stop() produces them
                // when it closes connections.
                if (running && (e.getMessage() == null || !e.getMessage().contains("Socket closed"))) {
                    log("Relay slot " + slotNumber + ": " + e.getMessage());
                }
            } finally {
                if (frames != null) {
                    try { frames.close(); } catch (Exception ignored) {}
                }
                if (serverTls != null) {
                    tlsStreams.remove(serverTls);
                    try { serverTls.close(); } catch (Exception ignored) {}
                }
                if (connection != null) {
                    connections.remove(connection);
                    connection.close();
                }
            }
            if (!running) {
                break;
            }
            sleepQuietly(backoff);
            backoff = Math.min(30000, backoff * 2);
        }
        log("Relay slot " + slotNumber + " stopped.");
    }

    /**
     * Binds the TCP listener on directPort and starts a daemon thread for each accepted socket. A
     * bind failure logs and ends the thread, and any accept failure, including stop() closing the
     * server, ends the loop.
     */
    private void directListenLoop() {
        try {
            directServer = new ServerSocket(settings.directPort);
            log("Direct host listener started on port " + settings.directPort + ".");
        } catch (Exception e) {
            log("Direct listener unavailable on port " + settings.directPort + ": " + e.getMessage());
            return;
        }
        while (running) {
            Socket socket;
            try {
                socket = directServer.accept();
            } catch (Exception e) {
                if (running) {
                    log("Direct accept error: " + e.getMessage());
                }
                break;
            }
            Thread worker = new Thread(() -> handleDirectConnection(socket),
                    "DraretoDeskDirect-" + socket.getRemoteSocketAddress());
            worker.setDaemon(true);
            worker.start();
        }
    }

    /**
     * Follows the relay slot's flow over a raw TCP socket: 20 s for the TLS handshake, 30 s for
     * the login frame, then no timeout during the session. WebRTC offers are refused here, because
     * signaling is only handled on relay slots.
     */
    private void handleDirectConnection(Socket socket) {
        directSockets.add(socket);
        TlsServerStream serverTls = null;
        FrameStream frames = null;
        try {
            // Small frame writes are sent without Nagle delay, and keepalive lets the socket
            // notice a dead peer during long idle sessions.
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);
            socket.setSoTimeout(20000);
            serverTls = TlsSupport.acceptServer(socket.getInputStream(), socket.getOutputStream(),
                    context);
            tlsStreams.add(serverTls);
            frames = new FrameStream(serverTls.getInputStream(), serverTls.getOutputStream());
            socket.setSoTimeout(30000);
            FrameStream.Frame loginFrame = frames.read();
            if (loginFrame == null) {
                throw new IOException("Direct viewer closed the connection during login.");
            }
            if (loginFrame.type == 24) {
                frames.writeJson(18,
                        Protocol.error("WebRTC is disabled on this Android host."));
                return;
            }
            if (loginFrame.type != 2) {
                frames.writeJson(18, Protocol.error("Expected a login request."));
                return;
            }
            socket.setSoTimeout(0);
            runLogin(frames, loginFrame.json(), "Direct TCP", () -> {
                try {
                    socket.close();
                } catch (Exception closeIgnored) {
                    // The session is already ending.
                }
            });
        } catch (Exception e) {
            if (running) {
                log("Direct connection ended: " + e.getMessage());
            }
        } finally {
            if (frames != null) {
                try { frames.close(); } catch (Exception ignored) {}
            }
            if (serverTls != null) {
                tlsStreams.remove(serverTls);
                try { serverTls.close(); } catch (Exception ignored) {}
            }
            directSockets.remove(socket);
            try { socket.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Used by transports that are neither a web tunnel nor a data channel: no tunnel flag and no
     * buffered-amount supplier.
     */
    private void runLogin(FrameStream frames, JSONObject request, String transport,
                          Runnable abortConnection) {
        runLogin(frames, request, transport, abortConnection, false, null);
    }

    /**
     * Shared by every transport. It always writes a login response of type 3, even on rejection,
     * and for an accepted viewer it runs the HostSession on the calling thread until it ends. The
     * finally block releases a reserved slot and refreshes the status, whether the session ended
     * normally or the transport failed.
     */
    private void runLogin(FrameStream frames, JSONObject request, String transport,
                          Runnable abortConnection, boolean webTunnelSession,
                          LongSupplier dataChannelBufferedAmount) {
        String viewerName = request.optString("ClientName", "viewer");
        String viewerId = request.optString("Id", "");
        String password = request.optString("Password", "");
        // Web viewers are flagged by the relay pairing or recognized by their client name.
        boolean webSession = webTunnelSession || looksLikeWebViewer(request);
        // The password is checked before a slot is reserved, so a wrong password never takes a
        // slot. With maxViewers 1 and one viewer in, a correct password gets the maximum-viewers
        // error, while a wrong one gets "Invalid password."
        boolean passwordAccepted = authenticate(password);
        String error = null;
        boolean slotReserved = false;
        if (!passwordAccepted) {
            error = "Invalid password.";
        } else if (!reserveSlot()) {
            error = "This Android device already has the maximum of " + settings.maxViewers
                    + " remote viewers.";
        } else {
            slotReserved = true;
        }
        // The codec is chosen even for a rejected login, because the response reports it either
        // way.
        int negotiatedCodec = chooseVideoCodec(request.optJSONArray("VideoCodecs"));
        boolean accepted = passwordAccepted && slotReserved;

        try {
            JSONObject response = buildLoginResponse(accepted, error, negotiatedCodec);
            // 3: login response.
            frames.writeJson(3, response);
            if (!accepted) {
                log("Viewer " + viewerName + " rejected: " + error);
                return;
            }

            log("Screen codec negotiated: " + VideoCodec.displayName(negotiatedCodec)
                    + " (viewer=" + advertisedCodecNames(request.optJSONArray("VideoCodecs"))
                    + "; host=" + VideoCodecSupport.names(VideoCodecSupport.encoderCodecs()) + ").");
            // Width and height are read back from the response just sent, so the session starts
            // with the same geometry the viewer was told.
            HostSession session = new HostSession(frames, capture, settings, services,
                    request, response.optInt("Width", 0), response.optInt("Height", 0),
                    negotiatedCodec, webSession,
                    new HostSession.Listener() {
                        @Override
                        public void onSessionEnded(HostSession ended) {
                            // sessions.remove(session) happens in the finally below.
                        }

                        @Override
                        public void onLog(String message) {
                            HostEngine.this.log(message);
                        }
                    }, abortConnection, dataChannelBufferedAmount);
            sessions.add(session);
            listener.onStatus("Connected: " + viewerName + " (" + transport + ")");
            log("Session started with " + viewerName + " via " + transport
                    + "; viewers=" + sessions.size() + "/" + settings.maxViewers + ".");
            if (webSession) {
                log("Browser web viewer: keepalive enabled for web gateways "
                        + "(relay web tunnel or PHP viewer proxy).");
            }
            // run() blocks for the whole session; removing the session in finally keeps
            // sessions.size() correct for the status update below.
            try {
                session.run();
            } finally {
                sessions.remove(session);
            }
        } catch (Exception e) {
            log("Login/session transport error: " + e.getMessage());
        } finally {
            if (slotReserved) {
                releaseSlot();
            }
            if (sessions.isEmpty()) {
                listener.onStatus("Waiting for viewers");
            } else {
                listener.onStatus(sessions.size() + " remote viewer(s) connected.");
            }
        }
    }

    /**
     * Picks a video codec that the viewer advertises and this device can encode;
     * 0 (JPEG) otherwise.
     */
    private int chooseVideoCodec(JSONArray viewerCodecs) {
        // Returns 0 early when video codecs are disabled, the viewer lists no video codec, or the
        // device has no encoder. For example, a viewer offering only AV1 on a device without an
        // AV1 encoder gets the warning below, then no codec matches in the loop and 0 is returned.
        if (!settings.enableVideoCodecs) {
            return 0;
        }
        Set<Integer> viewerSupported = new HashSet<>();
        if (viewerCodecs != null) {
            for (int i = 0; i < viewerCodecs.length(); i++) {
                // Names that do not parse to a video codec are skipped.
                int codec = VideoCodec.parse(viewerCodecs.optString(i, ""));
                if (VideoCodec.isVideo(codec)) {
                    viewerSupported.add(codec);
                }
            }
        }
        if (viewerSupported.isEmpty()) {
            return 0;
        }
        List<Integer> available = VideoCodecSupport.encoderCodecs();
        if (available.isEmpty()) {
            log("No MediaCodec video encoder is available on this Android device; JPEG is used.");
            return 0;
        }
        // 1: AV1.
        if (viewerSupported.contains(1)
                && !available.contains(1)) {
            log("The viewer offered AV1, but this Android device has no AV1 MediaCodec "
                    + "encoder. Available encoders: " + VideoCodecSupport.names(available) + ".");
        }
        String preferred = settings.preferredVideoCodec;
        // A blank preference is treated as auto; a "jpeg" preference forces JPEG even when both
        // sides could use video.
        if (preferred == null || preferred.trim().isEmpty()) {
            preferred = "auto";
        }
        if ("jpeg".equalsIgnoreCase(preferred.trim())) {
            return 0;
        }
        // The preference order is walked, and the first codec that both the viewer offers and the
        // device can encode wins.
        for (int codec : VideoCodecSupport.orderFor(preferred)) {
            if (viewerSupported.contains(codec) && available.contains(codec)) {
                return codec;
            }
        }
        return 0;
    }

    /**
     * Only used for logging. It joins the viewer's codec names with commas and reports jpeg when
     * the list is missing or empty.
     */
    private static String advertisedCodecNames(JSONArray codecs) {
        if (codecs == null || codecs.length() == 0) {
            return "jpeg";
        }
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < codecs.length(); i++) {
            if (names.length() > 0) {
                names.append(',');
            }
            names.append(codecs.optString(i, ""));
        }
        return names.toString();
    }

    /**
     * Describes the Android screen as a single primary monitor at the origin, with a virtual
     * screen of the same size. Any failure is rethrown unchecked, and runLogin's catch then logs
     * it and releases the slot.
     */
    private JSONObject buildLoginResponse(boolean accepted, String error, int videoCodec) {
        try {
            int width = capture.getWidth();
            int height = capture.getHeight();
            int dpi = capture.getDensityDpi();
            // If capture reports no size yet (zero or negative), display metrics supply the size
            // and dpi instead.
            if (width <= 0 || height <= 0) {
                width = context.getResources().getDisplayMetrics().widthPixels;
                height = context.getResources().getDisplayMetrics().heightPixels;
                dpi = context.getResources().getDisplayMetrics().densityDpi;
            }

            JSONObject monitor = new JSONObject();
            monitor.put("Index", 0);
            monitor.put("Name", "Android Screen");
            monitor.put("FriendlyName", settings.displayName);
            monitor.put("X", 0);
            monitor.put("Y", 0);
            monitor.put("Width", width);
            monitor.put("Height", height);
            monitor.put("Primary", true);
            monitor.put("Dpi", dpi);
            // Scale is dpi divided by 96, so 480 dpi gives 5.0.
            monitor.put("Scale", dpi / 96.0);
            JSONArray monitors = new JSONArray();
            monitors.put(monitor);

            JSONObject response = new JSONObject();
            response.put("Ok", accepted);
            if (error != null && !error.isEmpty()) {
                response.put("Error", error);
            }
            response.put("HostId", settings.id);
            response.put("HostName", settings.displayName);
            response.put("Platform", "Android");
            response.put("Version", settings.hostVersion);
            response.put("Width", width);
            response.put("Height", height);
            response.put("VirtualScreenX", 0);
            response.put("VirtualScreenY", 0);
            response.put("VirtualScreenWidth", width);
            response.put("VirtualScreenHeight", height);
            response.put("Monitors", monitors);
            HostServices currentServices = services;
            // Audio is advertised only when enabled in settings, services still exist (they are
            // null after stop()), and the audio component reports support.
            response.put("AudioEnabled", settings.enableAudio
                    && currentServices != null && currentServices.audio.isSupported());
            response.put("ClipboardEnabled", settings.enableClipboard);
            response.put("FileTransferEnabled", settings.allowFileTransfer);
            response.put("PortForwardEnabled", settings.allowPortForwarding);
            response.put("ShellEnabled", settings.allowShellCommands);
            response.put("HostLocked", false);
            response.put("HostElevated", false);
            response.put("HostSessionId", 0);
            response.put("VideoCodec", VideoCodec.name(videoCodec));
            JSONArray availableCodecs = new JSONArray();
            // The available-codec list stays empty when video codecs are disabled.
            if (settings.enableVideoCodecs) {
                for (int codec : VideoCodecSupport.encoderCodecs()) {
                    availableCodecs.put(VideoCodec.name(codec));
                }
            }
            response.put("AvailableVideoCodecs", availableCodecs);
            return response;
        } catch (Exception e) {
            throw new IllegalStateException("Could not build the login response.", e);
        }
    }

    /**
     * An empty candidate and an empty configured password both fail, so a host with no password
     * accepts nobody.
     */
    private boolean authenticate(String password) {
        if (password == null || password.isEmpty() || settings.password.isEmpty()) {
            return false;
        }
        return MessageDigest.isEqual(sha256(password), expectedPasswordHash);
    }

    /**
     * Checks the lowercased ClientName for any of three substrings; "Desk Web Viewer", for
     * example, matches.
     */
    private static boolean looksLikeWebViewer(JSONObject request) {
        String clientName = request.optString("ClientName", "").toLowerCase(Locale.ROOT);
        return clientName.contains("desk web")
                || clientName.contains("web viewer")
                || clientName.contains("browser");
    }

    /**
     * Increment-then-check keeps admission correct under concurrent logins: the counter goes up
     * first and is rolled back if it passed maxViewers. With maxViewers 2 and two viewers in, a
     * third login raises it to 3, sees 3 > 2, drops it back to 2 and is refused. Every request is
     * refused after stop().
     */
    private boolean reserveSlot() {
        if (!running) {
            return false;
        }
        int sessionCount = sessionSlots.incrementAndGet();
        if (sessionCount > settings.maxViewers) {
            sessionSlots.decrementAndGet();
            return false;
        }
        return true;
    }

    /**
     * Clamps at zero. After stop() has reset the counter, a session that ends later would
     * otherwise drive it to -1.
     */
    private void releaseSlot() {
        int remaining = sessionSlots.decrementAndGet();
        if (remaining < 0) {
            sessionSlots.set(0);
        }
    }

    /**
     * Keeps one registration with the rendezvous server. It sends the hello, expects
     * acknowledgement 21, starts a ping thread, then reads frames until the connection ends,
     * answering pings and passing on punch requests. It uses the same 1 s to 30 s doubling backoff
     * as the relay slots, reset only when a connection that lasted at least 10 s ends without an
     * exception.
     */
    private void rendezvousLoop() {
        long backoff = 1000;
        while (running) {
            TlsSupport.Connection connection = null;
            Thread pingThread = null;
            long connectedAt = System.currentTimeMillis();
            try {
                connection = TlsSupport.connectClient(settings.rendezvousHost,
                        settings.rendezvousPort, 10000, 15000);
                rendezvousConnection = connection;
                connections.add(connection);
                FrameStream frames = new FrameStream(connection.input, connection.output);
                frames.writeJson(1, buildRendezvousHello());
                log("Rendezvous registration sent for ID "
                        + DeskSettings.formatRemoteId(settings.id) + ".");

                FrameStream.Frame loginFrame = frames.read();
                if (!running) {
                    break;
                }
                if (loginFrame == null) {
                    throw new IOException("Rendezvous server closed the connection during registration.");
                }
                if (loginFrame.type == 18) {
                    throw new IOException("Rendezvous error: "
                            + loginFrame.json().optString("Message", "unknown"));
                }
                // 21: rendezvous registration acknowledgement.
                if (loginFrame.type == 21) {
                    JSONObject registration = loginFrame.json();
                    if (!registration.optBoolean("Ok", false)) {
                        throw new IOException("Rendezvous registration rejected: "
                                + registration.optString("Error", "unknown"));
                    }
                    log("Rendezvous registration acknowledged; relay="
                            + registration.optString("RelayAddress", settings.relayAddress())
                            + ".");
                    rendezvousReady = true;
                    maybeReportReady();
                } else {
                    // An unexpected reply is only logged; the connection is kept, and
                    // rendezvousReady stays false.
                    log("Unexpected rendezvous reply " + loginFrame.type + ".");
                }

                // After registration, reads wait up to 60 s for a frame before the timeout branch
                // reconnects.
                connection.socket.setSoTimeout(60000);
                final FrameStream pingFrames = frames;
                final TlsSupport.Connection pingConnection = connection;
                // Writes a type 15 ping every 25 s. A write failure closes the connection, which
                // ends the reader loop below, and interruption from finally or stop() ends this
                // thread.
                pingThread = new Thread(() -> {
                    while (running && !pingConnection.socket.isClosed()) {
                        try {
                            Thread.sleep(25000);
                            JSONObject ping = new JSONObject();
                            ping.put("Ticks", utcTicks());
                            ping.put("Kind", "rendezvous");
                            pingFrames.writeJson(15, ping);
                        } catch (InterruptedException stop) {
                            break;
                        } catch (Exception e) {
                            try { pingConnection.close(); } catch (Exception ignored) {}
                            break;
                        }
                    }
                }, "DraretoDeskRendezvousPing");
                pingThread.setDaemon(true);
                rendezvousPinger = pingThread;
                pingThread.start();

                while (running) {
                    FrameStream.Frame frame = frames.read();
                    if (frame == null) {
                        break;
                    }
                    // 14: disconnect, 15: ping, 16: ping response, 22: UDP punch request.
                    switch (frame.type) {
                        // Server pings are echoed with their Ticks value, or 0 if it is missing.
                        case 15: {
                            JSONObject ping = frame.json();
                            frames.writeJson(16,
                                    Protocol.pingResponse(ping.optLong("Ticks", 0)));
                            break;
                        }
                        case 18:
                            throw new IOException("Rendezvous error: "
                                    + frame.json().optString("Message", "unknown"));
                        case 14:
                            throw new IOException("Rendezvous asked the host to disconnect.");
                        // Punch requests are handled inline on this reader thread;
                        // handlePunchRequest only sets up the stream and leaves the TLS work to a
                        // new thread.
                        case 22:
                            handlePunchRequest(frame.json());
                            break;
                        default:
                            break;
                    }
                }
                if (System.currentTimeMillis() - connectedAt >= 10000) {
                    backoff = 1000;
                }
            } catch (SocketTimeoutException e) {
                if (running) {
                    log("Rendezvous connection timed out; reconnecting.");
                }
            } catch (Exception e) {
                if (running) {
                    log("Rendezvous loop: " + e.getMessage());
                }
            } finally {
                // The shared pinger field is cleared only if it still refers to this connection's
                // thread.
                if (pingThread != null) {
                    pingThread.interrupt();
                    if (rendezvousPinger == pingThread) {
                        rendezvousPinger = null;
                    }
                }
                if (connection != null) {
                    connections.remove(connection);
                    connection.close();
                }
                if (rendezvousConnection == connection) {
                    rendezvousConnection = null;
                }
            }
            if (!running) {
                break;
            }
            sleepQuietly(backoff);
            backoff = Math.min(30000, backoff * 2);
        }
        log("Rendezvous registration loop stopped.");
    }

    /**
     * Called from start() and from the relay and rendezvous threads; a disabled registration path
     * counts as satisfied. With both paths enabled, the first relay slot registering does nothing
     * until the rendezvous acknowledgement arrives, and the later of the two fires the
     * notification.
     */
    private void maybeReportReady() {
        if (readyReported || !running) {
            return;
        }
        boolean relayOk = !settings.registerWithRelay || relayReady;
        boolean rendezvousOk = !settings.registerWithRendezvous || rendezvousReady;
        if (!relayOk || !rendezvousOk) {
            return;
        }
        readyReported = true;
        log("Ready for connections. Remote ID: " + DeskSettings.formatRemoteId(settings.id) + ".");
        listener.onReady();
        listener.onStatus("Waiting for viewers");
    }

    /**
     * Advertises how the host can be reached: the direct port (0 when the TCP listener is off),
     * the LAN address, the relay address, the rendezvous endpoint and the WebRTC flag.
     */
    private JSONObject buildRendezvousHello() throws Exception {
        JSONObject hello = Protocol.helloHost(settings.id);
        hello.put("Platform", "Android");
        hello.put("HostName", settings.displayName);
        hello.put("DirectPort", settings.listenDirectly ? settings.directPort : 0);
        // Emulators advertise no LAN address.
        hello.put("LanAddress", CaptureEngine.isEmulator() ? "" : localIPv4());
        hello.put("RelayAddress", settings.relayAddress());
        hello.put("RendezvousHost", settings.rendezvousHost);
        hello.put("RendezvousPort", settings.rendezvousPort);
        // Advertised only when WebRTC is enabled and its factory initialized.
        hello.put("WebRtc", settings.enableWebRtc && webRtcAvailable);
        return hello;
    }

    /**
     * Prefers a site-local IPv4 address, else any other non-loopback IPv4 address,
     * or empty.
     */
    private static String localIPv4() {
        try {
            java.util.Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            String fallback = "";
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                java.util.Enumeration<InetAddress> addresses =
                        networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    // The first site-local IPv4 address found is returned at once; the first other
                    // non-wildcard IPv4 address is kept as a fallback, so interface order decides
                    // among several.
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        if (address.isSiteLocalAddress()) {
                            return address.getHostAddress();
                        }
                        if (fallback.isEmpty() && !address.isAnyLocalAddress()) {
                            fallback = address.getHostAddress();
                        }
                    }
                }
            }
            return fallback;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Converts milliseconds to 100-nanosecond ticks by multiplying by 10,000, then adds a fixed
     * offset; the result is the Ticks value carried in pings.
     */
    private static long utcTicks() {
        return System.currentTimeMillis() * 10000L + 621355968000000000L;
    }

    /**
     * Hashes the UTF-8 bytes of the value; a missing SHA-256 provider becomes an unchecked error.
     */
    private static byte[] sha256(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return digest.digest(value.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 is unavailable.", e);
        }
    }

    /**
     * Each line goes both to logcat and to the listener, on whatever thread calls it.
     */
    private void log(String line) {
        Log.i(TAG, line);
        listener.onLog(line);
    }

    /**
     * Sleeps at least 1 ms and restores the interrupt flag instead of throwing; the caller's
     * running check decides whether to exit.
     */
    private static void sleepQuietly(long milliseconds) {
        try {
            Thread.sleep(Math.max(1, milliseconds));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
