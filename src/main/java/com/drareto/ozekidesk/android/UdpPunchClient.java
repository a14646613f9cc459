/*
 * Learns the viewer's UDP endpoint as the rendezvous server sees it. probe sends a text hello
 * carrying a token and parses the reply for an address and port. On success it returns a
 * ProbeResult that keeps the same socket open, so the mapping the server saw stays tied to it. On
 * any failure it returns null. newToken builds a random token for the hello.
 */
package com.drareto.ozekidesk.android;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * Viewer-side UDP probe: sends a token to the rendezvous server and learns the
 * viewer's endpoint as observed by that server.
 */
public final class UdpPunchClient {
    private static final String TAG = "DraretoDeskUdp";
    private static final SecureRandom RANDOM = new SecureRandom();

    private UdpPunchClient() {
    }

    /**
     * 8 random bytes become 16 lowercase hex characters; a byte of -1 is masked to 255 and written
     * as "ff".
     */
    public static String newToken() {
        final byte[] bytes = new byte[8];
        RANDOM.nextBytes(bytes);
        final StringBuilder token = new StringBuilder(16);
        for (byte value : bytes) {
            token.append(String.format("%02x", value & 0xFF));
        }
        return token.toString();
    }

    /**
     * Up to three sends, each waiting 700 ms for a reply. A reply must start with "OZKU1 OK" and
     * have at least four whitespace-separated fields, with the address in the third and the port
     * in the fourth. Replies that don't match use up an attempt.
     */
    public static ProbeResult probe(DeskSettings settings, String token) {
        DatagramSocket socket = null;
        try {
            // Only an IPv4 address is used; if the host has none or can't be resolved, the result
            // is null.
            final InetAddress rendezvousAddress = resolveIPv4(settings.rendezvousHost);
            if (rendezvousAddress == null) return null;
            final InetSocketAddress rendezvous = new InetSocketAddress(rendezvousAddress, settings.rendezvousPort);
            socket = new DatagramSocket();
            socket.setSoTimeout(700);
            final byte[] hello = ("OZKU1 viewer " + token + "\n")
                    .getBytes(StandardCharsets.US_ASCII);
            final byte[] responseBuffer = new byte[512];
            for (int attempt = 0; attempt < 3; attempt++) {
                socket.send(new DatagramPacket(hello, hello.length, rendezvous));
                try {
                    final DatagramPacket response = new DatagramPacket(responseBuffer, responseBuffer.length);
                    socket.receive(response);
                    final String text = new String(response.getData(), 0, response.getLength(), StandardCharsets.US_ASCII).trim();
                    if (!text.startsWith("OZKU1 OK")) continue;
                    final String[] parts = text.split("\\s+");
                    if (parts.length < 4) continue;
                    final InetSocketAddress observed = new InetSocketAddress(InetAddress.getByName(parts[2]),
                            Integer.parseInt(parts[3]));
                    // The timeout is cleared, so receives on the returned socket block until data
                    // arrives.
                    socket.setSoTimeout(0);
                    Log.i(TAG, "Viewer UDP probe observed " + observed + ".");
                    return new ProbeResult(socket, rendezvous, token, observed);
                } catch (SocketTimeoutException retry) {
                    // No reply in time; try again.
                }
            }
            // All three attempts failed, so the socket is not handed out.
            socket.close();
            return null;
        } catch (Exception e) {
            Log.i(TAG, "Viewer UDP probe failed: " + e.getMessage());
            if (socket != null) socket.close();
            return null;
        }
    }

    private static InetAddress resolveIPv4(String host) {
        try {
            final InetAddress[] addresses = InetAddress.getAllByName(host);
            for (InetAddress address : addresses) {
                if (address instanceof Inet4Address) return address;
            }
        } catch (Exception ignored) {
            // An unresolvable host yields null.
        }
        return null;
    }

    /**
     * Owns the probe socket from here on, and the caller must close it. send locks on the socket
     * so concurrent senders go one at a time.
     */
    public static final class ProbeResult implements AutoCloseable {
        public final DatagramSocket socket;
        public final InetSocketAddress rendezvous;
        public final String token;
        public final InetSocketAddress observed;

        ProbeResult(DatagramSocket socket, InetSocketAddress rendezvous, String token, InetSocketAddress observed) {
            this.socket = socket;
            this.rendezvous = rendezvous;
            this.token = token;
            this.observed = observed;
        }

        public void send(byte[] datagram, InetSocketAddress remote) throws IOException {
            synchronized (socket) {
                socket.send(new DatagramPacket(datagram, datagram.length, remote));
            }
        }

        @Override
        public void close() {
            try {
                socket.close();
            } catch (Exception ignored) {
                // Closing is best-effort.
            }
        }
    }
}
