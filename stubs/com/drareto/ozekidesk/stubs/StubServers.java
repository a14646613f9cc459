/*
 * Stand-in for the outside relay and rendezvous servers, small enough to run on this machine.
 * Both speak TLS with the app's frame protocol. The relay pairs a viewer with a waiting host slot
 * of the same ID, tells both with a type 1 frame and then pipes the bytes both ways. The
 * rendezvous server registers hosts, answers their pings, looks hosts up for viewers (type 21),
 * and on the same port number over UDP answers OZKU1 probes with the sender's address, which it
 * hands to the host as a punch request (type 22) when a viewer asks with its probe token.
 * Usage: StubServers <relayPort> <rendezvousPort>, listening on 127.0.0.1.
 */
package com.drareto.ozekidesk.stubs;

import com.drareto.ozekidesk.android.FrameStream;
import com.drareto.ozekidesk.android.Protocol;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServers implements AutoCloseable {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private final ServerSocket relay;
    private final ServerSocket rendezvous;
    private final DatagramSocket udp;
    /** Relay host slots waiting for a viewer, by host ID. */
    private final Map<String, LinkedBlockingQueue<Peer>> waitingHosts = new ConcurrentHashMap<>();
    /** Registered hosts by ID. */
    private final Map<String, Host> hosts = new ConcurrentHashMap<>();
    /** UDP endpoints seen in probes, by "host <id>" or "viewer <token>". */
    private final Map<String, InetSocketAddress> probes = new ConcurrentHashMap<>();
    private volatile boolean running = true;

    private static final class Peer {
        final Socket socket;
        final FrameStream frames;

        Peer(Socket socket, FrameStream frames) {
            this.socket = socket;
            this.frames = frames;
        }
    }

    private static final class Host {
        final Peer peer;
        final JSONObject hello;

        Host(Peer peer, JSONObject hello) {
            this.peer = peer;
            this.hello = hello;
        }
    }

    public StubServers(int relayPort, int rendezvousPort, String keyStorePath) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray();
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, new SecureRandom());
        relay = tls.getServerSocketFactory().createServerSocket(relayPort, 50, LOOPBACK);
        rendezvous = tls.getServerSocketFactory().createServerSocket(rendezvousPort, 50, LOOPBACK);
        udp = new DatagramSocket(new InetSocketAddress(LOOPBACK, rendezvous.getLocalPort()));
        start(() -> acceptLoop(relay, true));
        start(() -> acceptLoop(rendezvous, false));
        start(this::udpLoop);
    }

    public int relayPort() {
        return relay.getLocalPort();
    }

    public int rendezvousPort() {
        return rendezvous.getLocalPort();
    }

    private static void start(Runnable task) {
        Thread thread = new Thread(task, "StubServer");
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptLoop(ServerSocket server, boolean isRelay) {
        while (running) {
            try {
                Socket socket = server.accept();
                start(() -> {
                    try {
                        Peer peer = new Peer(socket, new FrameStream(socket.getInputStream(),
                                socket.getOutputStream()));
                        FrameStream.Frame hello = peer.frames.read();
                        if (hello == null || hello.type != 1) {
                            socket.close();
                        } else if (isRelay) {
                            relay(peer, hello.json());
                        } else {
                            rendezvous(peer, hello.json());
                        }
                    } catch (Exception e) {
                        closeQuietly(socket);
                    }
                });
            } catch (Exception e) {
                return;
            }
        }
    }

    private void relay(Peer peer, JSONObject hello) throws Exception {
        if (hello.optInt("Role", 0) == 0) {
            waitingHosts.computeIfAbsent(hello.optString("Id"), id -> new LinkedBlockingQueue<>())
                    .add(peer);
            return;
        }
        LinkedBlockingQueue<Peer> slots = waitingHosts.get(hello.optString("TargetId"));
        Peer host = null;
        while (slots != null && (host = slots.poll()) != null && host.socket.isClosed()) {
            host = null;
        }
        if (host == null) {
            peer.frames.writeJson(18, Protocol.error("Host " + hello.optString("TargetId")
                    + " has no free relay slot."));
            peer.socket.close();
            return;
        }
        JSONObject paired = new JSONObject().put("Paired", true).put("Web", false);
        host.frames.writeJson(1, paired);
        peer.frames.writeJson(1, paired);
        // The nested TLS session starts right after the pairing notice; no frame was read
        // ahead, so the raw streams carry it unchanged.
        Peer hostPeer = host;
        start(() -> pipe(hostPeer.socket, peer.socket));
        pipe(peer.socket, hostPeer.socket);
    }

    private static void pipe(Socket from, Socket to) {
        byte[] buffer = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
                out.flush();
            }
        } catch (Exception ignored) {
            // Either side closing ends the pair.
        }
        closeQuietly(from);
        closeQuietly(to);
    }

    private void rendezvous(Peer peer, JSONObject hello) throws Exception {
        if (hello.optInt("Role", 0) != 0) {
            lookup(peer, hello);
            peer.socket.close();
            return;
        }
        String id = hello.optString("Id");
        Host host = new Host(peer, hello);
        hosts.put(id, host);
        peer.frames.writeJson(21, new JSONObject().put("Ok", true)
                .put("RelayAddress", hello.optString("RelayAddress")));
        try {
            for (FrameStream.Frame frame; (frame = peer.frames.read()) != null; ) {
                if (frame.type == 15) {
                    peer.frames.writeJson(16, Protocol.pingResponse(frame.json().optLong("Ticks")));
                }
            }
        } finally {
            hosts.remove(id, host);
            peer.socket.close();
        }
    }

    private void lookup(Peer viewer, JSONObject hello) throws Exception {
        String targetId = hello.optString("TargetId");
        Host host = hosts.get(targetId);
        JSONObject result = new JSONObject().put("TargetId", targetId);
        if (host == null) {
            viewer.frames.writeJson(21, result.put("Ok", false)
                    .put("Error", "Host " + targetId + " is not online."));
            return;
        }
        byte[] session = new byte[8];
        new SecureRandom().nextBytes(session);
        StringBuilder sessionId = new StringBuilder();
        for (byte b : session) {
            sessionId.append(String.format("%02x", b));
        }
        InetSocketAddress hostUdp = probes.get("host " + targetId);
        result.put("Ok", true)
                .put("HostName", host.hello.optString("HostName"))
                .put("PublicAddress", host.peer.socket.getInetAddress().getHostAddress())
                .put("LanAddress", host.hello.optString("LanAddress"))
                .put("DirectPort", host.hello.optInt("DirectPort"))
                .put("RelayAddress", host.hello.optString("RelayAddress"))
                .put("WebRtc", host.hello.optBoolean("WebRtc"))
                .put("SessionId", sessionId.toString())
                .put("TtlSeconds", 30)
                .put("UdpAddress", hostUdp == null ? "" : hostUdp.getAddress().getHostAddress())
                .put("UdpPort", hostUdp == null ? 0 : hostUdp.getPort());
        InetSocketAddress viewerUdp = probes.get("viewer " + hello.optString("UdpToken"));
        if (hostUdp != null && viewerUdp != null) {
            host.peer.frames.writeJson(22, new JSONObject().put("SessionId", sessionId.toString())
                    .put("ViewerUdpAddress", viewerUdp.getAddress().getHostAddress())
                    .put("ViewerUdpPort", viewerUdp.getPort())
                    .put("ViewerId", hello.optString("Id")));
        }
        viewer.frames.writeJson(21, result);
    }

    private void udpLoop() {
        byte[] buffer = new byte[512];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                String[] parts = new String(packet.getData(), 0, packet.getLength(),
                        StandardCharsets.US_ASCII).trim().split("\\s+");
                if (parts.length < 3 || !"OZKU1".equals(parts[0])) {
                    continue;
                }
                InetSocketAddress sender = (InetSocketAddress) packet.getSocketAddress();
                probes.put(parts[1] + " " + parts[2], sender);
                byte[] reply = ("OZKU1 OK " + sender.getAddress().getHostAddress() + " "
                        + sender.getPort() + "\n").getBytes(StandardCharsets.US_ASCII);
                udp.send(new DatagramPacket(reply, reply.length, sender));
            } catch (Exception e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (Exception ignored) {
            // Already closed.
        }
    }

    @Override
    public void close() {
        running = false;
        try {
            relay.close();
            rendezvous.close();
        } catch (Exception ignored) {
            // Shutting down.
        }
        udp.close();
    }

    public static void main(String[] args) throws Exception {
        StubServers servers = new StubServers(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                args.length > 2 ? args[2] : "src/main/assets/ozekidesk-server.p12");
        System.out.println("Relay on 127.0.0.1:" + servers.relayPort() + ", rendezvous on 127.0.0.1:"
                + servers.rendezvousPort() + " (TCP and UDP).");
        Thread.currentThread().join();
    }
}
