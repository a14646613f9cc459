/*
 * Connects an Android viewer to a remote desktop host and carries the session's protocol frames in
 * both directions. connect starts a background thread that queries a rendezvous service, tries the
 * enabled transports (direct LAN, UDP hole punch, WebRTC, relay) in the configured order until one
 * yields a framed stream, and logs in. It then starts a reader thread that turns incoming screen,
 * video, audio, clipboard and ping frames into Listener callbacks. Outgoing input, configuration
 * and ping messages go through a per-connection single-thread executor, so they are written in
 * call order. Volatile fields hold the live stream, the transport closers and the flags shared by
 * the caller, connect and reader threads, and closeTransports and notifyDisconnected tear that
 * state down.
 */
package com.drareto.ozekidesk.android;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/** Viewer-side client for a remote desktop host. */
public final class RemoteClient implements AutoCloseable {
    /**
     * Log tag used for the warnings written by sendConfig, writeJson, enqueue, reportError and
     * handleVideoFrame.
     */
    private static final String TAG = "DraretoDeskClient";

    /**
     * Stored as the application context, so the client does not hold a reference to a
     * shorter-lived caller context; it is only handed to the WebRTC session.
     */
    private final Context context;
    /**
     * Supplies this viewer's id, display name, relay endpoint, STUN URL and the video-codec switch
     * that are used during connection and login.
     */
    private final DeskSettings settings;
    private final Listener listener;

    /**
     * Framed stream of the live session, published by connectFlow before login; writeJson and
     * readLoop read it once per use, and closeTransports sets it back to null, which makes later
     * writes drop silently.
     */
    private volatile FrameStream frames;
    /**
     * Single-thread executor created by connect and discarded by shutdownWriter, so queued
     * messages from an old session do not reach a new one.
     */
    private volatile ExecutorService writer;
    /**
     * Remote id of the most recent connect call; the connect thread uses its own parameter copy
     * instead of this field.
     */
    private volatile String targetId = "";

    /**
     * Monitor chosen by the last sendConfig call; every mouse event is stamped with it.
     */
    private volatile int monitorIndex;
    /**
     * Thread running connectFlow; a new one is created by each connect call.
     */
    private volatile Thread connectThread;
    /**
     * Thread running readLoop; it is started only after login succeeds and cleared by connect.
     */
    private volatile Thread readerThread;

    /**
     * True from connect until a disconnect, a failure or the end of the reader loop; background
     * loops and enqueue stop as soon as it turns false.
     */
    private volatile boolean running;
    /**
     * Set only after login succeeds, so isConnected stays false while transports are still being
     * tried.
     */
    private volatile boolean connected;
    /**
     * Runs the chosen transport's own cleanup; closeTransports swaps it to null before running it,
     * so a repeated call finds nothing to run.
     */
    private volatile Runnable transportCloser;
    /**
     * WebRTC session kept separately so closeTransports can close it even before connectWebRtc has
     * returned its transport.
     */
    private volatile WebRtcViewerSession webRtc;
    /**
     * Hole-punch probe kept open only while the UDP transport is in use, because the reliable
     * stream sends its datagrams through it.
     */
    private volatile UdpPunchClient.ProbeResult udpProbe;
    /**
     * Guards notifyDisconnected so the listener gets at most one disconnect callback per connect;
     * connect resets it.
     */
    private final AtomicBoolean disconnectedNotified = new AtomicBoolean();
    /**
     * Codec name sent in the configuration and used to order the advertised decoders; an empty
     * string leaves the choice to the host.
     */
    private volatile String requestedVideoCodec = "";
    /**
     * When true, sendConfig asks for JPEG whatever codec is requested; connect and
     * setRequestedVideoCodec clear it.
     */
    private volatile boolean fallbackToJpeg;

    /** Transport candidate order. */
    private volatile int[] transportOrder = new int[] { 0, 1, 2, 3 };

    /** Transport candidate enable flags. */
    private volatile boolean[] transportEnabled = new boolean[] { true, true, true, true };

    /** Codec decoder enable flags. */
    private volatile boolean codecAv1 = true;
    /**
     * The four flags are read by isCodecEnabled for codec values 1 to 4, which filter the decoder
     * list that login advertises.
     */
    private volatile boolean codecVp9 = true;
    private volatile boolean codecVp8 = true;
    private volatile boolean codecH264 = true;

    /** Last settings replayed after a codec fallback. */
    private volatile int lastMonitorIndex;
    /**
     * Defaults used if fallbackToJpeg fires before any sendConfig call; the view size then goes
     * out as zero by zero.
     */
    private volatile int lastQuality = 60;
    private volatile int lastMaxWidth = 1600;
    private volatile int lastFps = 15;

    /**
     * Requested viewer size, recorded so a fallback can resend the same configuration.
     */
    private volatile int lastViewWidth;

    private volatile int lastViewHeight;

    /**
     * Last clipboard and audio switches, kept for the same replay.
     */
    private volatile boolean lastEnableClipboard;

    private volatile boolean lastEnableAudio;

    /**
     * Callbacks arrive on the connect thread, the reader thread or the caller of disconnect, not
     * on one fixed thread, so implementations must hand UI work to the right thread themselves.
     */
    public interface Listener {
        void onStatus(String status);
        void onLog(String line);
        void onConnected(Handshake handshake);
        void onDisconnected(String reason);
        void onError(String message);
        /**
         * Receives the JPEG bytes already cut out of a screen frame, together with the width and
         * height read from its header.
         */
        void onFrame(byte[] jpegBytes, int width, int height);
        /** Video packet. */
        void onVideoFrame(VideoPacket frame);

        /** Video codec changed. */
        void onCodecChanged(int codec, String reason);
        /**
         * Receives raw PCM bytes plus the format fields read from the audio header, without any
         * conversion.
         */
        void onAudio(byte[] pcm16, int sampleRate, int channels, int bits, boolean floatSamples);
        void onClipboard(String text);
        /**
         * Reports the round trip of this client's own ping, in milliseconds, never negative.
         */
        void onLatency(long milliseconds);
    }

    /**
     * Only stores its arguments; nothing connects until connect is called.
     */
    public RemoteClient(Context context, DeskSettings settings, Listener listener) {
        this.context = context.getApplicationContext();
        this.settings = settings;
        this.listener = listener;
    }

    /**
     * Requires both flags, so it reads false during transport selection and login, and after any
     * teardown.
     */
    public boolean isConnected() {
        return connected && running;
    }

    /**
     * Clears the previous session first: running goes false so old loops stop, transports are
     * closed and the old writer is shut down before a fresh executor replaces it.
     */
    public void connect(String targetId, String password, boolean enableAudio, boolean enableClipboard) {
        running = false;
        connected = false;
        closeTransports();
        shutdownWriter();
        writer = Executors.newSingleThreadExecutor();
        this.targetId = targetId;
        // A new session starts by asking for the requested codec again rather than staying on
        // JPEG.
        fallbackToJpeg = false;
        running = true;
        connected = false;
        // Re-arms the disconnect callback; without this reset a second session could never report
        // that it ended.
        disconnectedNotified.set(false);
        readerThread = null;
        connectThread = new Thread(() -> connectFlow(targetId, password, enableAudio, enableClipboard),
                "DraretoDeskClientConnect");
        // Daemon, so a connection attempt that is still pending does not keep the process alive.
        connectThread.setDaemon(true);
        connectThread.start();
    }

    /**
     * Safe to call repeatedly: closeTransports finds the nulled fields and notifyDisconnected
     * returns after its first call.
     */
    public void disconnect() {
        running = false;
        connected = false;
        closeTransports();
        notifyDisconnected("Disconnected.");
    }

    @Override
    public void close() {
        disconnect();
    }

    /**
     * Records every argument before building the JSON, so fallbackToJpeg can later replay exactly
     * this configuration.
     */
    public void sendConfig(int monitor, int quality, int maxWidth, int fps, int viewWidth, int viewHeight, boolean clipboard, boolean audio) {
        monitorIndex = monitor;
        lastMonitorIndex = monitor;
        lastQuality = quality;
        lastMaxWidth = maxWidth;
        lastFps = fps;
        lastViewWidth = viewWidth;

        lastViewHeight = viewHeight;

        lastEnableClipboard = clipboard;

        lastEnableAudio = audio;
        try {
            final JSONObject config = new JSONObject();
            config.put("MonitorIndex", monitor);
            config.put("Quality", quality);
            config.put("MaxWidth", maxWidth);
            config.put("Fps", fps);
            config.put("ViewWidth", viewWidth);
            config.put("ViewHeight", viewHeight);
            config.put("EnableAudio", audio);
            config.put("EnableClipboard", clipboard);
            config.put("EnablePrivacyMode", false);
            config.put("EnableFileTransfer", false);
            // While the JPEG fallback is active the requested codec is replaced by "jpeg",
            // otherwise the requested name, possibly empty, is sent.
            config.put("VideoCodec", fallbackToJpeg ? "jpeg" : requestedVideoCodec);
            // Queued on the writer; if the client is not running the configuration is dropped,
            // though the recorded values remain for a replay.
            enqueue(() -> writeJson(17, config), "viewer configuration");
        } catch (Exception ex) {
            Log.w(TAG, "Could not build the viewer configuration", ex);
        }
    }

    /**
     * Null becomes an empty string and spaces are trimmed; choosing a codec also lifts a JPEG
     * fallback, but only the next sendConfig carries the change to the host.
     */
    public void setRequestedVideoCodec(String codecName) {
        requestedVideoCodec = codecName == null ? "" : codecName.trim();
        fallbackToJpeg = false;
    }

    /** Applies transport settings. */
    public void setTransportPlan(int[] order, boolean[] enabled) {
        if (order != null && order.length == 4) {
            transportOrder = order.clone();
        }
        if (enabled != null && enabled.length == 4) {
            transportEnabled = enabled.clone();
        }
    }

    /** Applies codec settings. */
    public void setEnabledCodecs(boolean av1, boolean vp9, boolean vp8, boolean h264) {
        codecAv1 = av1;
        codecVp9 = vp9;
        codecVp8 = vp8;
        codecH264 = h264;
    }

    public boolean isFallbackToJpeg() {
        return fallbackToJpeg;
    }

    /**
     * Sends an empty JSON body; the frame type alone is the request. handleVideoFrame calls this
     * after a frame it cannot unpack.
     */
    public void requestKeyFrame() {
        enqueue(() -> writeJson(40, new JSONObject()),
                "video key frame request");
    }

    /** Forces JPEG. */
    public void fallbackToJpeg(String reason) {
        if (fallbackToJpeg) return;
        fallbackToJpeg = true;
        if (reason != null && !reason.isEmpty()) listener.onLog("Video fallback: " + reason);
        sendConfig(lastMonitorIndex, lastQuality, lastMaxWidth, lastFps, lastViewWidth, lastViewHeight,
                lastEnableClipboard, lastEnableAudio);
    }

    /**
     * Coordinates are sent as given, always absolute, and tagged with the monitor from the last
     * sendConfig.
     */
    public void sendMouse(int type, double x, double y, int button, int wheelDelta) {
        try {
            final JSONObject mouse = new JSONObject();
            mouse.put("Type", type);
            mouse.put("X", x);
            mouse.put("Y", y);
            mouse.put("Button", button);
            mouse.put("WheelDelta", wheelDelta);
            mouse.put("Relative", false);
            mouse.put("MonitorIndex", monitorIndex);
            enqueue(() -> writeJson(5, mouse), "mouse input");
        } catch (Exception ex) {
            reportError("Could not build mouse input: " + ex.getMessage());
        }
    }

    /**
     * The JSON body is built on the caller's thread, while the write happens later on the writer
     * thread.
     */
    public void sendKey(int virtualKey, boolean down, int modifiers, boolean extendedKey) {
        try {
            final JSONObject key = new JSONObject();
            key.put("VirtualKey", virtualKey);
            key.put("Down", down);
            key.put("Modifiers", modifiers);
            key.put("Extended", extendedKey);
            enqueue(() -> writeJson(6, key), "keyboard input");
        } catch (Exception ex) {
            reportError("Could not build keyboard input: " + ex.getMessage());
        }
    }

    /**
     * Each mappable character becomes a key-down and key-up pair, and characters without a mapping
     * are skipped; for "Hi!" it sends H with modifier value 4, then i with 0, and drops the
     * exclamation mark.
     */
    public void sendText(String value) {
        for (int i = 0; i < value.length(); i++) {
            final char character = value.charAt(i);
            final int virtualKey = characterToVirtualKey(character);
            if (virtualKey == 0) continue;
            final int modifiers = Character.isUpperCase(character) ? 4 : 0;
            sendKey(virtualKey, true, modifiers, false);
            sendKey(virtualKey, false, modifiers, false);
        }
    }

    /**
     * Sends text only; the file list is always empty and IsFileList false, and failures to build
     * the message are dropped silently.
     */
    public void sendClipboard(String text) {
        if (text == null) return;
        try {
            final JSONObject clipboard = new JSONObject();
            clipboard.put("Text", text);
            clipboard.put("Files", new JSONArray());
            clipboard.put("IsFileList", false);
            enqueue(() -> writeJson(7, clipboard), "clipboard");
        } catch (Exception ignored) {
        }
    }

    /**
     * The current wall-clock time in milliseconds goes out as Ticks; readLoop subtracts the echoed
     * value from the time a type 16 reply arrives to measure latency.
     */
    public void sendPing() {
        try {
            final JSONObject ping = new JSONObject();
            ping.put("Ticks", System.currentTimeMillis());
            ping.put("Kind", "client");
            enqueue(() -> writeJson(15, ping), "ping");
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs on the connect thread. The UDP probe starts before the rendezvous query because its
     * token is passed to that query; the first transport that opens wins, and then login runs and
     * the reader starts.
     */
    private void connectFlow(String targetId, String password, boolean enableAudio, boolean enableClipboard) {
        UdpPunchClient.ProbeResult pendingProbe = null;
        ConnectedTransport connectedTransport = null;
        boolean udpProbeConsumed = false;
        try {
            listener.onStatus("Looking up remote ID " + DeskSettings.formatRemoteId(targetId) + "...");
            String udpToken = "";
            // Candidate 1 is the UDP hole punch; the probe is opened only when that transport is
            // enabled.
            if (isTransportEnabled(1)) {
                udpToken = UdpPunchClient.newToken();
                pendingProbe = UdpPunchClient.probe(settings, udpToken);
            }
            // connect or disconnect may have cleared running while the probe ran; returning here
            // still lets the finally block close the probe.
            if (!running || isStale()) return;

            RendezvousClient.Response response = null;
            // A rendezvous failure is not fatal: response stays null, which makes the LAN, UDP and
            // WebRTC candidates report themselves unavailable and leaves the relay from settings.
            try {
                response = RendezvousClient.query(settings, targetId, settings.id,
                        pendingProbe != null ? udpToken : "");
                listener.onLog("Rendezvous: " + response.targetId + " (" + response.hostName + ") lan="
                        + response.lanAddress + ":" + response.directPort + " udp=" + response.udpAddress + ":"
                        + response.udpPort + " relay=" + response.relayAddress + " webrtc=" + response.webRtc + ".");
            } catch (Exception ex) {
                listener.onLog("Rendezvous failed: " + ex.getMessage() + ". Trying the configured relay.");
            }

            // Candidates outside 0 to 3 fail isTransportEnabled and are skipped; a value listed
            // twice is tried again only while no earlier attempt has succeeded.
            for (int candidate : transportOrder) {
                if (connectedTransport != null) break; // Already succeeded at a higher-priority candidate.
                if (!isTransportEnabled(candidate)) continue;
                if (candidate == 0) {
                    if (response != null && !response.lanAddress.isEmpty() && response.directPort > 0) {
                        listener.onStatus("Trying direct LAN connection...");
                        try {
                            connectedTransport = connectDirect(response.lanAddress, response.directPort);
                            listener.onLog("Direct LAN TLS established with " + response.lanAddress + ":"
                                    + response.directPort + ".");
                        } catch (Exception ex) {
                            listener.onLog("Direct LAN failed: " + ex.getMessage());
                        }
                    } else {
                        listener.onLog("Direct LAN is unavailable for this host.");
                    }
                } else if (candidate == 1) {
                    // The session id must have exactly 16 characters because connectUdp parses it
                    // as a 16-digit hexadecimal unsigned long.
                    if (pendingProbe != null && response != null && !response.udpAddress.isEmpty()
                            && response.udpPort > 0 && response.sessionId.length() == 16) {
                        listener.onStatus("Trying UDP hole punch...");
                        try {
                            connectedTransport = connectUdp(response, pendingProbe);
                            // Marks the probe as owned by the transport, so the cleanup below does
                            // not close the socket the reliable stream sends through.
                            udpProbeConsumed = true;
                            listener.onLog("UDP hole-punch TLS established with " + response.udpAddress + ":"
                                    + response.udpPort + ".");
                        } catch (Exception ex) {
                            listener.onLog("UDP hole punch failed: " + ex.getMessage());
                        }
                    } else {
                        listener.onLog("UDP hole punch is unavailable for this host.");
                    }
                } else if (candidate == 2) {
                    if (response != null && response.webRtc) {
                        listener.onStatus("Trying WebRTC...");
                        try {
                            connectedTransport = connectWebRtc(response, targetId);
                            listener.onLog("WebRTC data channel established.");
                        } catch (Exception ex) {
                            listener.onLog("WebRTC failed: " + ex.getMessage());
                        }
                    } else {
                        listener.onLog("WebRTC is unavailable for this host.");
                    }
                } else if (candidate == 3) {
                    // Starts from the relay in settings and switches to the rendezvous relay
                    // address only if parseEndpoint accepts it; that parse has already
                    // range-checked the port, so parseInt here cannot fail.
                    String relayHost = settings.relayHost;
                    int relayPort = settings.relayPort;
                    if (response != null) {
                        final String[] relay = parseEndpoint(response.relayAddress);
                        if (relay != null) {
                            relayHost = relay[0];
                            relayPort = Integer.parseInt(relay[1]);
                        }
                    }
                    listener.onStatus("Connecting through the relay...");
                    try {
                        connectedTransport = connectRelay(relayHost, relayPort, targetId);
                        listener.onLog("Relay TLS established with " + relayHost + ":" + relayPort + ".");
                    } catch (Exception ex) {
                        listener.onLog("Relay failed: " + ex.getMessage());
                    }
                }
            }
            if (connectedTransport == null) {
                throw new IOException("None of the enabled connection methods could reach the host.");
            }
            // Abort if stopped while connecting, or if a newer connect replaced this attempt.
            if (!running || isStale()) {
                connectedTransport.close();
                return;
            }
            listener.onStatus("Authenticating...");
            // Published before login so that a disconnect during authentication can close the
            // stream through closeTransports.
            frames = connectedTransport.frames;
            transportCloser = connectedTransport.closer;
            final Handshake handshake = login(connectedTransport.frames, password, enableAudio, enableClipboard);
            handshake.transport = connectedTransport.label;
            // Set only after login returns, which is why the finally block below can use
            // !connected to detect every failure path.
            connected = true;
            // UDP hole-punch socket kept open.
            udpProbe = udpProbeConsumed ? pendingProbe : null;
            // Any other transport leaves the probe unused, so it is closed now instead of being
            // kept for the session.
            if (!udpProbeConsumed && pendingProbe != null) {
                pendingProbe.close();
                pendingProbe = null;
            }
            listener.onConnected(handshake);
            listener.onStatus("Connected to " + handshake.hostName + ".");
            listener.onLog("Transport: " + connectedTransport.label + ".");
            // The reader starts last, after onConnected, so the listener knows about the handshake
            // before any frame callback arrives.
            readerThread = new Thread(this::readLoop, "DraretoDeskClientRead");
            readerThread.setDaemon(true);
            readerThread.start();
        } catch (Exception ex) {
            // Some exceptions have no message, so the exception's own string is used instead.
            final String message = ex.getMessage() == null ? ex.toString() : ex.getMessage();
            // When running is already false, disconnect or connect stopped the attempt, and the
            // failure is not reported a second time; an attempt that a newer connect replaced
            // leaves that session's state and transports alone.
            final boolean stale = isStale();
            if (running && !stale) notifyDisconnected(message);
            if (!stale) {
                running = false;
                connected = false;
                closeTransports();
            }
            if (!udpProbeConsumed && pendingProbe != null) pendingProbe.close();
        } finally {
            // Also covers the early returns, where the catch block does not run, so an unused
            // probe is always released.
            if (!connected && pendingProbe != null && !udpProbeConsumed) pendingProbe.close();
        }
    }

    /** Opens a direct LAN TLS session. */
    private ConnectedTransport connectDirect(String host, int port) throws IOException {
        final Socket socket = new Socket();
        try {
            socket.setTcpNoDelay(true);
            socket.connect(new InetSocketAddress(host, port), 6000);
            socket.setSoTimeout(15000);
            final TlsServerStream tls = new TlsServerStream(socket.getInputStream(), socket.getOutputStream(),
                    TlsSupport.clientContext(), true);
            tls.handshake();
            // Zero removes the read timeout, so the reader can wait on an idle session without a
            // timeout exception.
            socket.setSoTimeout(0);
            final FrameStream frames = new FrameStream(tls.getInputStream(), tls.getOutputStream());
            // The closer shuts the TLS layer and then the socket, each step ignoring its own
            // failure so the second still runs.
            return new ConnectedTransport(frames, "Direct LAN", () -> {
                try {
                    tls.close();
                } catch (Exception ignored) {
                }
                try {
                    socket.close();
                } catch (Exception ignored) {
                }
            });
        } catch (IOException ex) {
            // The socket is closed on any I/O failure during setup before the exception is
            // rethrown, so an attempt that failed half-way leaves no open socket.
            try {
                socket.close();
            } catch (Exception ignored) {
            }
            throw ex;
        }
    }

    /** Waits for relay pairing, then opens TLS. */
    private ConnectedTransport connectRelay(String relayHost, int relayPort, String targetId) throws IOException {
        final TlsSupport.Connection connection = TlsSupport.connectClient(relayHost, relayPort, 10000, 20000);
        TlsServerStream tls = null;
        try {
            final FrameStream plain = new FrameStream(connection.input, connection.output);
            final JSONObject hello = Protocol.helloHost(settings.id);
            hello.put("Role", 1); // Viewer.
            hello.put("TargetId", targetId);
            plain.writeJson(1, hello);

            final FrameStream.Frame ready = plain.read();
            if (ready == null) throw new IOException("Relay closed the viewer connection.");
            // Type 18 is treated as an error frame whose Message field explains the refusal; any
            // type other than 1 is rejected as well.
            if (ready.type == 18) {
                throw new IOException("Relay error: " + ready.json().optString("Message", "unknown"));
            }
            if (ready.type != 1) {
                throw new IOException("Unexpected relay control frame " + ready.type + ".");
            }

            // A 20-second limit bounds the TLS handshake, and zero then lifts it for the session.
            connection.socket.setSoTimeout(20000);
            tls = new TlsServerStream(connection.input, connection.output, TlsSupport.clientContext(), true);
            tls.handshake();
            connection.socket.setSoTimeout(0);
            final FrameStream frames = new FrameStream(tls.getInputStream(), tls.getOutputStream());
            final TlsServerStream finalTls = tls;
            return new ConnectedTransport(frames, "Relay", () -> {
                try {
                    finalTls.close();
                } catch (Exception ignored) {
                }
                connection.close();
            });
        } catch (Exception ex) {
            if (tls != null) tls.close();
            connection.close();
            if (ex instanceof IOException) throw (IOException) ex;
            throw new IOException(ex.getMessage(), ex);
        }
    }

    /**
     * Opens the UDP hole-punch transport: the reliable stream runs over the socket
     * that punched the path, a TLS handshake runs over that stream, and the protocol
     * frames continue over the TLS bytes.
     */
    private ConnectedTransport connectUdp(RendezvousClient.Response response,
                                          UdpPunchClient.ProbeResult probe) throws Exception {
        // A hostname or literal address is resolved once; the receiver compares each datagram's
        // source against this address.
        final InetAddress hostAddress = InetAddress.getByName(response.udpAddress);
        final InetSocketAddress hostEndpoint = new InetSocketAddress(hostAddress, response.udpPort);
        // For example, a session id of sixteen f digits parses to the unsigned value written as -1
        // in signed Java.
        final long sessionId = Long.parseUnsignedLong(response.sessionId, 16);
        final UdpReliableStream reliable = UdpReliableStream.createClient(sessionId, hostEndpoint, probe::send);
        // Receive datagrams on the open punch socket.
        final Thread receiver = new Thread(() -> {
            // One 2048-byte buffer serves every receive; each datagram is handed to handleDatagram
            // before the next receive overwrites it, and longer datagrams are cut to the buffer
            // size.
            final byte[] buffer = new byte[2048];
            final long[] parsedSession = new long[1];
            final int[] kind = new int[1];
            while (running && !probe.socket.isClosed()) {
                try {
                    final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    probe.socket.receive(packet);
                    if (!UdpReliableStream.tryReadSession(buffer, packet.getLength(), parsedSession, kind)
                            || parsedSession[0] != sessionId
                            || !(packet.getSocketAddress() instanceof InetSocketAddress)) {
                        continue;
                    }
                    final InetSocketAddress from = (InetSocketAddress) packet.getSocketAddress();
                    if (!from.getAddress().equals(hostAddress)) continue;
                    reliable.handleDatagram(buffer, packet.getLength());
                } catch (Exception ex) {
                    // Failures while the client is running and the socket is open are ignored, so
                    // the loop goes on receiving.
                    if (!running || probe.socket.isClosed()) return;
                }
            }
        }, "DraretoDeskClientUdp");
        receiver.setDaemon(true);
        receiver.start();
        // Waits up to 5 seconds for the reliable stream's own handshake before TLS starts over it.
        reliable.waitForHandshake(5000);
        final TlsServerStream tls = new TlsServerStream(reliable.getInputStream(), reliable.getOutputStream(),
                TlsSupport.clientContext(), true);
        tls.handshake();
        final FrameStream frames = new FrameStream(tls.getInputStream(), tls.getOutputStream());
        // The closer stops the reliable stream and the probe, interrupts the receiver and finally
        // closes TLS.
        return new ConnectedTransport(frames, "UDP hole punch", () -> {
            reliable.close();
            probe.close();
            receiver.interrupt();
            try {
                tls.close();
            } catch (Exception ignored) {
            }
        });
    }

    /** Connects through the relay and WebRTC. */
    private ConnectedTransport connectWebRtc(RendezvousClient.Response response, String targetId) throws Exception {
        String relayHost = settings.relayHost;
        int relayPort = settings.relayPort;
        final String[] relay = parseEndpoint(response.relayAddress);
        if (relay != null) {
            relayHost = relay[0];
            relayPort = Integer.parseInt(relay[1]);
        }
        final TlsSupport.Connection connection = TlsSupport.connectClient(relayHost, relayPort, 10000, 20000);
        TlsServerStream signalingTls = null;
        WebRtcViewerSession session = null;
        try {
            final FrameStream plain = new FrameStream(connection.input, connection.output);
            final JSONObject hello = Protocol.helloHost(settings.id);
            hello.put("Role", 1); // Viewer.
            hello.put("TargetId", targetId);
            plain.writeJson(1, hello);
            final FrameStream.Frame ready = plain.read();
            // Unlike connectRelay, any reply except a missing frame or type 18 counts as the
            // go-ahead here.
            if (ready == null || ready.type == 18) {
                throw new IOException("Relay signaling failed: " + (ready == null ? "closed"
                        : ready.json().optString("Message", "")));
            }
            connection.socket.setSoTimeout(20000);
            signalingTls = new TlsServerStream(connection.input, connection.output, TlsSupport.clientContext(), true);
            signalingTls.handshake();

            // Exchange the SDP offer and answer inside the TLS signaling session.
            final FrameStream signaling = new FrameStream(signalingTls.getInputStream(), signalingTls.getOutputStream());
            session = new WebRtcViewerSession(context, settings.resolveStunUrl());
            final String offer = session.createOffer();
            final JSONObject offerMessage = new JSONObject();
            offerMessage.put("Type", "offer");
            offerMessage.put("Sdp", offer);
            // Each offer carries a fresh random token as its session id and no separate candidate
            // list.
            offerMessage.put("SessionId", UdpPunchClient.newToken());
            offerMessage.put("Candidates", new JSONArray());
            signaling.writeJson(24, offerMessage);
            final FrameStream.Frame answer = signaling.read();
            if (answer == null) throw new IOException("WebRTC answer was not received.");
            if (answer.type == 18) {
                throw new IOException("Host refused WebRTC: " + answer.json().optString("Message", "unknown"));
            }
            // The answer must be type 25; an error frame and any other type raise different
            // messages.
            if (answer.type != 25) {
                throw new IOException("Unexpected WebRTC signaling frame " + answer.type + ".");
            }
            final String answerSdp = answer.json().optString("Sdp", "");
            if (answerSdp.isEmpty()) throw new IOException("WebRTC answer has no SDP.");
            session.applyAnswer(answerSdp);
            // Published before the channel opens, so closeTransports can close the session if a
            // disconnect arrives while waiting.
            webRtc = session;

            // Signaling is finished once the answer is applied, so the relay connection is
            // released before the data channel wait of up to 20 seconds.
            signalingTls.close();
            connection.close();
            final DataChannelStream data = session.waitForChannel(20000);
            final FrameStream frames = new FrameStream(data.getInputStream(), data.getOutputStream());
            final WebRtcViewerSession finalSession = session;
            return new ConnectedTransport(frames, "WebRTC (UDP)", finalSession::close);
        } catch (Exception ex) {
            if (session != null) session.close();
            if (signalingTls != null) signalingTls.close();
            connection.close();
            throw ex;
        }
    }

    /**
     * Sends the type 2 login frame and expects a type 3 result with Ok true; the result is turned
     * into a Handshake with defaults for missing fields.
     */
    private Handshake login(FrameStream fs, String password, boolean enableAudio, boolean enableClipboard) throws Exception {
        final JSONObject auth = new JSONObject();
        auth.put("Id", settings.id);
        auth.put("Password", password);
        auth.put("ClientName", settings.displayName);
        auth.put("Version", "1.6.0");
        auth.put("TwoFactorCode", "");
        auth.put("RequestAudio", enableAudio);
        auth.put("RequestClipboard", enableClipboard);

        // Advertise the enabled local decoders in the preferred order; an empty list means JPEG.
        final JSONArray codecList = new JSONArray();
        // Codecs are advertised only when settings allow video codecs and JPEG was not explicitly
        // requested; otherwise the empty list leaves the host on JPEG.
        if (settings.enableVideoCodecs && !"jpeg".equalsIgnoreCase(requestedVideoCodec)) {
            final List<Integer> canDecode = VideoCodecSupport.decoderCodecs();
            for (final int codec : VideoCodecSupport.orderFor(requestedVideoCodec)) {
                // Keeps the order from orderFor, filtered to codecs this device can decode and the
                // user has enabled; for example, with VP9 switched off it is dropped even if a
                // decoder exists.
                if (canDecode.contains(codec) && isCodecEnabled(codec)) {
                    codecList.put(VideoCodec.name(codec));
                }
            }
        }
        auth.put("VideoCodecs", codecList);
        if (codecList.length() > 0) {
            listener.onLog("Screen decoders available: " + VideoCodecSupport.names(videoCodecList(codecList)) + ".");
        } else {
            listener.onLog("No enabled video decoder is available; screen sharing uses JPEG.");
        }

        fs.writeJson(2, auth);

        final FrameStream.Frame response = fs.read();
        if (response == null) throw new IOException("The host closed the connection during login.");
        if (response.type == 18) {
            throw new IOException("Host error: " + response.json().optString("Message", "unknown"));
        }
        if (response.type != 3) {
            throw new IOException("Unexpected login frame " + response.type + ".");
        }

        final JSONObject result = response.json();
        // A missing Ok counts as a rejection, and the host's Error text becomes the exception
        // message when present.
        if (!result.optBoolean("Ok", false)) {
            throw new IOException(result.optString("Error", "Login was rejected by the host."));
        }

        final Handshake info = new Handshake();
        info.hostName = result.optString("HostName", "Remote computer");
        info.platform = result.optString("Platform", "");
        info.version = result.optString("Version", "");
        info.width = result.optInt("Width", 0);
        info.height = result.optInt("Height", 0);
        info.audio = result.optBoolean("AudioEnabled", false);
        info.clipboard = result.optBoolean("ClipboardEnabled", false);
        info.fileTransfer = result.optBoolean("FileTransferEnabled", false);
        info.portForward = result.optBoolean("PortForwardEnabled", false);
        info.shell = result.optBoolean("ShellEnabled", false);
        // Parsing and re-naming normalizes whatever name the host sent into this client's
        // spelling.
        info.videoCodec = VideoCodec.name(VideoCodec.parse(result.optString("VideoCodec", "jpeg")));
        final JSONArray offered = result.optJSONArray("AvailableVideoCodecs");
        if (offered != null) {
            for (int i = 0; i < offered.length(); i++) info.availableVideoCodecs.add(offered.optString(i, ""));
        }
        listener.onLog("Screen codec selected by the host: " + VideoCodec.displayName(VideoCodec.parse(info.videoCodec))
                + (info.availableVideoCodecs.isEmpty() ? "" : " (host can encode: "
                + joinCodecNames(info.availableVideoCodecs) + ")"));

        // If the host cannot encode the requested codec and chose another, stop requesting it.
        reconcileRequestedCodec(info);

        final JSONArray monitorsJson = result.optJSONArray("Monitors");
        if (monitorsJson != null) {
            for (int i = 0; i < monitorsJson.length(); i++) {
                final JSONObject item = monitorsJson.optJSONObject(i);
                if (item == null) continue;
                final Monitor monitor = new Monitor();
                // An entry without Index takes its position in the array, and null entries are
                // skipped.
                monitor.index = item.optInt("Index", i);
                monitor.name = item.optString("Name", "");
                monitor.friendlyName = item.optString("FriendlyName", "");
                monitor.x = item.optInt("X", 0);
                monitor.y = item.optInt("Y", 0);
                monitor.width = item.optInt("Width", 0);
                monitor.height = item.optInt("Height", 0);
                monitor.dpi = item.optInt("Dpi", 96);
                monitor.primary = item.optBoolean("Primary", false);
                info.monitors.add(monitor);
            }
        }
        // A host that reports no monitors still gets one primary entry at index 0, sized from the
        // handshake's width and height.
        if (info.monitors.isEmpty()) {
            final Monitor primary = new Monitor();
            primary.index = 0;
            primary.name = "Remote screen";
            primary.width = info.width;
            primary.height = info.height;
            primary.primary = true;
            info.monitors.add(primary);
        }
        return info;
    }

    /** Clears the requested codec when the host cannot encode it and selected a different one. */
    private void reconcileRequestedCodec(Handshake info) {
        if (requestedVideoCodec.isEmpty() || "jpeg".equalsIgnoreCase(requestedVideoCodec)) return;
        final int wanted = VideoCodec.parse(requestedVideoCodec);
        // Names that do not parse to a video codec are left untouched.
        if (!VideoCodec.isVideo(wanted)) return;
        boolean hostCanEncode = false;
        for (final String name : info.availableVideoCodecs) {
            if (VideoCodec.parse(name) == wanted) {
                hostCanEncode = true;
                break;
            }
        }
        final int hostSelected = VideoCodec.parse(info.videoCodec);
        if (!hostCanEncode && hostSelected != wanted) {
            listener.onLog("The host did not offer " + VideoCodec.displayName(wanted) + "; keeping "
                    + VideoCodec.displayName(hostSelected) + ".");
            requestedVideoCodec = "";
        }
    }

    /**
     * Runs on the reader thread until running turns false, the stream is cleared, or read returns
     * null at end of stream; every exit leaves the client stopped with its transports closed,
     * unless a later connect replaced this reader.
     */
    private void readLoop() {
        try {
            while (running && !isStale()) {
                final FrameStream fs = frames;
                if (fs == null) break;
                final FrameStream.Frame frame = fs.read();
                if (frame == null) break;
                switch (frame.type) {
                    case 4:
                        handleFrame(frame.payload);
                        break;
                    case 38:
                        handleVideoFrame(frame.payload);
                        break;
                    case 39:
                        handleCodecChanged(frame.json());
                        break;
                    case 8:
                        handleAudio(frame.payload);
                        break;
                    case 7: {
                        final String text = frame.json().optString("Text", "");
                        if (!text.isEmpty()) listener.onClipboard(text);
                        break;
                    }
                    case 15: {
                        final JSONObject ping = frame.json();
                        // The host's ping is answered at once with type 16, echoing its Ticks,
                        // written directly on the stream instead of through the writer queue.
                        fs.writeJson(16, Protocol.pingResponse(ping.optLong("Ticks", 0)));
                        break;
                    }
                    case 16: {
                        final long ticks = frame.json().optLong("Ticks", 0);
                        // Replies without positive Ticks are ignored; a ping sent at 1000 and
                        // answered at 1045 reports 45 ms, and clock steps backwards are clamped to
                        // zero.
                        if (ticks > 0) {
                            final long latency = Math.max(0, System.currentTimeMillis() - ticks);
                            listener.onLatency(latency);
                        }
                        break;
                    }
                    case 18:
                        // Error frames are reported but do not end the loop.
                        listener.onError(frame.json().optString("Message", "Host error."));
                        break;
                    case 14:
                        // The host ended the session; the finally block stops the client and
                        // closes its transports.
                        notifyDisconnected("The remote host ended the session.");
                        return;
                    default:
                        // Other frame types are ignored.
                        break;
                }
            }
            if (running && !isStale()) notifyDisconnected("The remote host closed the connection.");
        } catch (Exception ex) {
            if (running && !isStale()) notifyDisconnected(ex.getMessage() == null ? ex.toString() : ex.getMessage());
        } finally {
            // A reader from an earlier session leaves the newer session's state and transports
            // alone.
            if (!isStale()) {
                running = false;
                connected = false;
                closeTransports();
            }
        }
    }

    /** True on a connect or reader thread that a later connect call replaced. */
    private boolean isStale() {
        final Thread self = Thread.currentThread();
        return self != connectThread && self != readerThread;
    }

    /**
     * Header of five big-endian ints: width, height and three ignored values, then the JPEG bytes;
     * with 21 as the minimum at least one image byte remains, and a 5000-byte payload yields 4980
     * JPEG bytes.
     */
    private void handleFrame(byte[] payload) {
        if (payload.length < 21) return;
        final ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN);
        final int width = buffer.getInt();
        final int height = buffer.getInt();
        buffer.getInt();
        buffer.getInt();
        buffer.getInt();
        final byte[] jpeg = new byte[buffer.remaining()];
        buffer.get(jpeg);
        listener.onFrame(jpeg, width, height);
    }

    /**
     * Any unpack failure is logged instead of ending the session.
     */
    private void handleVideoFrame(byte[] payload) {
        try {
            listener.onVideoFrame(VideoFrames.unpack(payload));
        } catch (Exception ex) {
            Log.w(TAG, "Malformed video frame: " + ex.getMessage());
            // Force keyframe.
            requestKeyFrame();
        }
    }

    /**
     * A missing Codec field is read as "jpeg", and an empty Reason ends the log line with a
     * period.
     */
    private void handleCodecChanged(JSONObject info) {
        final String name = info.optString("Codec", "jpeg");
        final String reason = info.optString("Reason", "");
        final int codec = VideoCodec.parse(name);
        listener.onLog("Host switched the screen codec to " + VideoCodec.displayName(codec)
                + (reason.isEmpty() ? "." : ": " + reason));
        listener.onCodecChanged(codec, reason);
    }

    /**
     * Three big-endian ints for sample rate, channels and bits, one flag byte for float samples,
     * then PCM; a 13-byte payload delivers an empty PCM array.
     */
    private void handleAudio(byte[] payload) {
        if (payload.length < 13) return;
        final ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN);
        final int sampleRate = buffer.getInt();
        final int channels = buffer.getInt();
        final int bits = buffer.getInt();
        final boolean floatSamples = buffer.get() != 0;
        final byte[] pcm = new byte[buffer.remaining()];
        buffer.get(pcm);
        listener.onAudio(pcm, sampleRate, channels, bits, floatSamples);
    }

    /**
     * Takes one snapshot of the stream; after a teardown the write is skipped silently, and write
     * failures are only logged, never reported to the listener.
     */
    private void writeJson(int type, JSONObject json) {
        try {
            final FrameStream fs = frames;
            if (fs != null) fs.writeJson(type, json);
        } catch (Exception ex) {
            Log.w(TAG, "Could not write protocol frame " + type, ex);
        }
    }

    /**
     * Drops the action when the client is stopped or has no writer, and also when the executor is
     * already shut down; a failing action is logged and the writer keeps running.
     */
    private void enqueue(Runnable action, String description) {
        final ExecutorService currentWriter = writer;
        if (!running || currentWriter == null) return;
        try {
            currentWriter.execute(() -> {
                try {
                    action.run();
                } catch (Exception ex) {
                    Log.w(TAG, "Could not send " + description, ex);
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Logs the message and also forwards it to the listener.
     */
    private void reportError(String message) {
        Log.w(TAG, message);
        listener.onError(message);
    }

    /**
     * compareAndSet lets only the first caller since connect pass, so concurrent failures on the
     * connect and reader threads produce one callback.
     */
    private void notifyDisconnected(String reason) {
        if (!disconnectedNotified.compareAndSet(false, true)) return;
        running = false;
        connected = false;
        // shutdownNow discards messages still queued, so nothing further is written after the
        // session is reported closed.
        shutdownWriter();
        listener.onStatus("Disconnected");
        listener.onDisconnected(reason);
    }

    /**
     * Each resource is read, nulled and then closed, so a second call finds nothing left; the
     * order is frame stream, transport closer, WebRTC session and UDP probe, and failures are
     * swallowed so later steps still run.
     */
    private void closeTransports() {
        final FrameStream oldFrames = frames;
        frames = null;
        if (oldFrames != null) {
            try {
                oldFrames.close();
            } catch (Exception ignored) {
            }
        }
        final Runnable transportClose = transportCloser;
        transportCloser = null;
        if (transportClose != null) {
            try {
                transportClose.run();
            } catch (Exception ignored) {
            }
        }
        final WebRtcViewerSession oldRtc = webRtc;
        webRtc = null;
        if (oldRtc != null) {
            try {
                oldRtc.close();
            } catch (Exception ignored) {
            }
        }
        final UdpPunchClient.ProbeResult oldProbe = udpProbe;
        udpProbe = null;
        if (oldProbe != null) oldProbe.close();
    }

    /**
     * Clears the field before shutting down, so enqueue from another thread sees no writer rather
     * than a dead one.
     */
    private void shutdownWriter() {
        final ExecutorService oldWriter = writer;
        writer = null;
        if (oldWriter != null) oldWriter.shutdownNow();
    }

    /** Maps a character to a Windows virtual-key code, or 0 when it has none. */
    private static int characterToVirtualKey(char character) {
        if (character >= 'a' && character <= 'z') return 'A' + (character - 'a');
        if (character >= 'A' && character <= 'Z') return 'A' + (character - 'A');
        if (character >= '0' && character <= '9') return '0' + (character - '0');
        switch (character) {
            case ' ': return 0x20;
            case '\n':
            case '\r': return 0x0D;
            case '\t': return 0x09;
            case '\'': return 0xDE;
            case '-': return 0xBD;
            case '=': return 0xBB;
            case '.': return 0xBE;
            case '/': return 0xBF;
            case ';': return 0xBA;
            case '[': return 0xDB;
            case ']': return 0xDD;
            case '\\': return 0xDC;
            case '`': return 0xC0;
            case ',': return 0xBC;
            default: return 0;
        }
    }

    /** Returns supported advertised video codecs. */
    private static List<Integer> videoCodecList(JSONArray names) {
        final List<Integer> codecs = new ArrayList<>();
        if (names == null) return codecs;
        for (int i = 0; i < names.length(); i++) {
            final int codec = VideoCodec.parse(names.optString(i, ""));
            if (VideoCodec.isVideo(codec)) codecs.add(codec);
        }
        return codecs;
    }

    /** Returns comma-separated codec display names. */
    private static String joinCodecNames(List<String> names) {
        final StringBuilder sb = new StringBuilder();
        for (final String name : names) {
            if (sb.length() > 0) sb.append(',');
            sb.append(VideoCodec.displayName(VideoCodec.parse(name)));
        }
        return sb.toString();
    }

    /** Returns whether the candidate is enabled. */
    private boolean isTransportEnabled(int transport) {
        return transport >= 0 && transport < 4 && transportEnabled[transport];
    }

    /** Returns whether the codec is enabled. */
    private boolean isCodecEnabled(int codec) {
        switch (codec) {
            case 1: return codecAv1;
            case 2: return codecVp9;
            case 3: return codecVp8;
            case 4: return codecH264;
            default: return false;
        }
    }

    /**
     * Splits at the last colon, so "host:5000" gives host and "5000"; a leading or trailing colon,
     * a non-numeric port or a port outside 1 to 65535 returns null.
     */
    private static String[] parseEndpoint(String endpoint) {
        if (endpoint == null) return null;
        final int colon = endpoint.lastIndexOf(':');
        if (colon <= 0 || colon == endpoint.length() - 1) return null;
        try {
            final int port = Integer.parseInt(endpoint.substring(colon + 1));
            if (port < 1 || port > 65535) return null;
            return new String[] { endpoint.substring(0, colon), Integer.toString(port) };
        } catch (Exception ex) {
            return null;
        }
    }

    /** An open frame stream together with its transport label and closer. */
    private static final class ConnectedTransport {
        final FrameStream frames;
        final String label;
        final Runnable closer;

        ConnectedTransport(FrameStream frames, String label, Runnable closer) {
            this.frames = frames;
            this.label = label;
            this.closer = closer;
        }

        /**
         * Closes the frame stream, then runs the transport's own closer; each failure is swallowed
         * so the second step always runs.
         */
        void close() {
            try {
                frames.close();
            } catch (Exception ignored) {
            }
            try {
                closer.run();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Built by login from the host's result, with the transport label added by connectFlow before
     * onConnected.
     */
    public static final class Handshake {
        public String hostName = "";
        public String platform = "";
        public String version = "";
        public int width;
        public int height;
        public boolean audio;
        public boolean clipboard;
        public boolean fileTransfer;
        public boolean portForward;
        public boolean shell;
        public final List<Monitor> monitors = new ArrayList<>();
        /** Transport label. */
        public String transport = "";
        /** Video codec selected by the host. */
        public String videoCodec = "jpeg";
        /** Video codecs the host can encode. */
        public final List<String> availableVideoCodecs = new ArrayList<>();
    }

    /**
     * One remote display as reported at login; index is what sendConfig and the mouse events send
     * back.
     */
    public static final class Monitor {
        public int index;
        public String name = "";
        public String friendlyName = "";
        public int x;
        public int y;
        public int width;
        public int height;
        public int dpi;
        public boolean primary;

        /**
         * Prefers the friendly name, then the plain name, then a 1-based number: index 1 with no
         * names at 1920 by 1080 gives "Monitor 2 (1920x1080)".
         */
        public String label() {
            final String visibleName = friendlyName != null && !friendlyName.isEmpty() ? friendlyName : name;
            final String prefix = visibleName == null || visibleName.isEmpty() ? "Monitor " + (index + 1) : visibleName;
            return prefix + " (" + width + "x" + height + ")";
        }
    }
}
