/*
 * Runs two transports end to end over loopback sockets. The first test sends frames over a TLS
 * connection, with TlsSupport.connectClient on the viewer side and TlsSupport.acceptServer on the
 * host side. The second test sends data over a pair of UdpReliableStream ends, each bound to a
 * DatagramSocket. In that test, pump threads read each socket and pass a datagram to the stream
 * held in an AtomicReference, but only after the stream is set and only if the datagram's session
 * id matches. readFully keeps reading until it has the expected number of bytes.
 */
package com.drareto.ozekidesk.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreTransportTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /** Viewer side through TlsSupport, host side through the bundled certificate, as in HostEngine. */
    @Test(timeout = 30000)
    public void framesRoundTripOverLoopbackTlsAndEndCleanly() throws Exception {
        // Port 0 lets the system pick a free port, and the backlog is 1 because there is only one
        // connection.
        try (ServerSocket listener = new ServerSocket(0, 1, LOOPBACK)) {
            // The host echoes every frame back with type + 100 and closes after a disconnect (14).
            CompletableFuture<Void> host = CompletableFuture.runAsync(() -> {
                // The host accepts exactly one viewer, and try-with-resources closes the socket
                // once the echo loop ends.
                try (Socket socket = listener.accept()) {
                    TlsServerStream tls = TlsSupport.acceptServer(socket.getInputStream(),
                            socket.getOutputStream(), RuntimeEnvironment.getApplication());
                    FrameStream frames = new FrameStream(tls.getInputStream(), tls.getOutputStream());
                    FrameStream.Frame frame;
                    // read returns null at a clean end of stream, which would also end the loop if
                    // no disconnect frame arrived.
                    while ((frame = frames.read()) != null) {
                        // Adding 100 to the type makes each reply distinct from the frame the
                        // viewer sent, so 4 comes back as 104.
                        frames.write(frame.type + 100, frame.payload);
                        // The disconnect is echoed (as 114) before the break, so the viewer sees
                        // it before the end of stream.
                        if (frame.type == 14) break;
                    }
                    tls.close();
                } catch (Exception e) {
                    // Rethrowing makes the future complete exceptionally, so host.get below fails
                    // the test with the host's error.
                    throw new RuntimeException(e);
                }
            });

            TlsSupport.Connection connection =
                    TlsSupport.connectClient("127.0.0.1", listener.getLocalPort(), 5000, 15000);
            try {
                FrameStream viewer = new FrameStream(connection.input, connection.output);
                byte[] big = new byte[300_000]; // spans many TLS records
                new Random(7).nextBytes(big);
                viewer.write(4, big);
                // Sending non-ASCII characters (a-umlaut and the euro sign) checks that the JSON
                // text keeps its encoding through the round trip.
                viewer.writeJson(2, new JSONObject().put("Password", "p\u00e4ss-\u20ac").put("Width", 1280));
                // A null payload is sent on purpose; the assertions below show it arrives as zero
                // bytes and json() still gives an empty object.
                viewer.write(15, null);
                viewer.write(14, new byte[0]);

                // The host echoes frames in the order it reads them, so the replies come back in
                // the order they were sent.
                FrameStream.Frame image = viewer.read();
                assertEquals(104, image.type);
                assertArrayEquals(big, image.payload);
                JSONObject login = viewer.read().json();
                assertEquals("p\u00e4ss-\u20ac", login.getString("Password"));
                assertEquals(1280, login.getInt("Width"));
                FrameStream.Frame pong = viewer.read();
                assertEquals(115, pong.type);
                assertEquals(0, pong.payload.length);
                assertEquals(0, pong.json().length());
                assertEquals(114, viewer.read().type);
                // The host closed its TLS stream: a clean end reads as null, not an exception.
                assertNull(viewer.read());
                // Waits for the host task, so an exception on the host side fails this test too.
                host.get(10, TimeUnit.SECONDS);
            } finally {
                // Closes the viewer side even when an assertion fails.
                connection.close();
            }
        }
    }

    /** Both ends of a punch session over real loopback sockets, losing the first send of every 6th segment. */
    @Test(timeout = 60000)
    public void udpReliableStreamDeliversInOrderDespiteLoss() throws Exception {
        try (DatagramSocket hostSocket = new DatagramSocket(0, LOOPBACK);
             DatagramSocket viewerSocket = new DatagramSocket(0, LOOPBACK)) {
            // Both ends use this session id, and each pump thread drops any datagram carrying a
            // different id.
            long session = 0xfedcba9876543210L;
            AtomicReference<UdpReliableStream> hostRef = new AtomicReference<>();
            AtomicReference<UdpReliableStream> viewerRef = new AtomicReference<>();
            // The pumps start before the streams exist and skip datagrams until their
            // AtomicReference is set.
            pump(hostSocket, hostRef, session);
            pump(viewerSocket, viewerRef, session);

            // Recording which sequence numbers were dropped means each one is dropped only once,
            // so the resend of a segment gets through.
            Set<Integer> dropped = ConcurrentHashMap.newKeySet();
            UdpReliableStream host = UdpReliableStream.createServer(session,
                    (InetSocketAddress) viewerSocket.getLocalSocketAddress(), (data, to) ->
                            hostSocket.send(new DatagramPacket(data, data.length, to)));
            hostRef.set(host);
            UdpReliableStream viewer = UdpReliableStream.createClient(session,
                    (InetSocketAddress) hostSocket.getLocalSocketAddress(), (data, to) -> {
                        // ByteBuffer reads big-endian by default, so this is the 4-byte sequence
                        // number at offset 16. Segments 0, 6, 12 and so on lose their first send.
                        int seq = ByteBuffer.wrap(data).getInt(16);
                        // Drops the first send of every 6th DATA segment: later ones arrive early.
                        if (data[5] == 3 && seq % 6 == 0 && dropped.add(seq)) return;
                        viewerSocket.send(new DatagramPacket(data, data.length, to));
                    });
            viewerRef.set(viewer);
            // Data is written only after the handshake is done.
            viewer.waitForHandshake(5000);

            byte[] sent = new byte[200_000];
            new Random(11).nextBytes(sent);
            // 200,000 bytes fill many segments, so many drops and resends happen during this
            // write.
            viewer.getOutputStream().write(sent);
            // A single read may return only part of the data, so readFully loops until all 200,000
            // bytes have arrived in order.
            assertArrayEquals(sent, readFully(host.getInputStream(), sent.length));

            // Checks the other direction, host to viewer, which has no forced loss.
            host.getOutputStream().write("ack".getBytes("US-ASCII"));
            assertEquals("ack", new String(readFully(viewer.getInputStream(), 3), "US-ASCII"));

            viewer.close(); // FIN ends the host's stream
            // After the viewer's FIN, the host's next read returns -1 instead of blocking.
            assertEquals(-1, host.getInputStream().read());
            host.close();
        }
    }

    private static void pump(DatagramSocket socket, AtomicReference<UdpReliableStream> target, long session) {
        Thread thread = new Thread(() -> {
            // The buffer is reused for every datagram, which works because handleDatagram runs on
            // this same thread before the next receive. A datagram longer than 2048 bytes would be
            // cut short.
            byte[] buffer = new byte[2048];
            // These one-element arrays act as out-parameters, so tryReadSession can return the
            // session id and kind.
            long[] id = new long[1];
            int[] kind = new int[1];
            // Closing the socket makes receive throw; the catch swallows that, and this check then
            // ends the loop.
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    UdpReliableStream stream = target.get();
                    if (stream != null && UdpReliableStream.tryReadSession(buffer, packet.getLength(), id, kind)
                            && id[0] == session) {
                        stream.handleDatagram(buffer, packet.getLength());
                    }
                } catch (Exception ignored) {
                    // The socket closed.
                }
            }
        });
        // As a daemon thread, it cannot keep the JVM alive after the test ends.
        thread.setDaemon(true);
        thread.start();
    }

    private static byte[] readFully(InputStream in, int length) throws Exception {
        byte[] data = new byte[length];
        int total = 0;
        while (total < length) {
            int n = in.read(data, total, length - total);
            // If the stream ends early, the test fails with the number of bytes that did arrive,
            // rather than looping forever.
            if (n < 0) throw new AssertionError("stream ended after " + total + " bytes");
            total += n;
        }
        return data;
    }
}
