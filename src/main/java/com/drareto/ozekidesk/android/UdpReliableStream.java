/*
 * Runs a reliable, ordered byte stream for one session over UDP, with a 30-byte header on every
 * datagram and its own sequence numbers, acknowledgements and retransmission. Bytes handed to
 * write are cut into numbered DATA segments and held in unacked until an ACK covers them.
 * handleDatagram feeds incoming datagrams in, and in-order payloads flow through readQueue to
 * read. A daemon thread retries the client SYN, sends keepalive ACKs, retransmits overdue segments
 * and closes the stream on silence. All mutable state is guarded by one lock object, which read
 * and write also wait on.
 */
package com.drareto.ozekidesk.android;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Small reliable-ordered byte stream over UDP.
 * Frames use a sliding window with selective ACKs; lost datagrams are retransmitted
 * with a growing timeout until acknowledged or the retry limit is reached.
 */
public final class UdpReliableStream implements Closeable {
    private static final String TAG = "DraretoDeskUdp";

    /**
     * First four header bytes; parse and tryReadSession drop any datagram without them.
     */
    private static final int MAGIC = 0x4f5a4b55; // OZKU
    /**
     * Packet kinds go in header byte 5; parse accepts only SYN through FIN.
     */
    private static final int SYN = 1;
    private static final int SYN_ACK = 2;
    private static final int DATA = 3;
    private static final int ACK = 4;
    private static final int FIN = 5;

    /**
     * write cuts data into chunks of at most this many bytes and parse rejects longer payloads, so
     * a datagram is at most 30 + 1152 = 1182 bytes.
     */
    private static final int MAX_PAYLOAD = 1152;
    /**
     * write blocks while this many segments are unacknowledged.
     */
    private static final int WINDOW_PACKETS = 512;
    /**
     * Segments at least this far ahead of recvNext are dropped instead of buffered.
     */
    private static final int OUT_OF_ORDER_LIMIT = 1024;
    /**
     * Cap of 16 MiB on received bytes not yet read; past it, segments are dropped without
     * advancing recvNext, so the peer retransmits them later.
     */
    private static final int MAX_QUEUED_BYTES = 16 * 1024 * 1024;

    /**
     * Each segment's timeout starts at INITIAL_RTO_MS and grows by 1.6 per retry, up to
     * MAX_RTO_MS.
     */
    private static final int INITIAL_RTO_MS = 200;
    private static final int MAX_RTO_MS = 2_000;
    private static final int SYN_RETRY_MS = 250;
    /**
     * Retransmissions of one segment before the stream gives up; with the growing timeout this
     * spans about 17 s, within RECEIVE_TIMEOUT_MS.
     */
    private static final int MAX_RETRIES = 12;
    /**
     * Receiving nothing for this long closes the stream; sending nothing for a tenth of it (2000
     * ms) triggers a keepalive ACK.
     */
    private static final int RECEIVE_TIMEOUT_MS = 20_000;

    /**
     * Guards every mutable field below and is the monitor that read and write wait on and that
     * notifyAll wakes.
     */
    private final Object lock = new Object();

    /**
     * Segments sent but not yet acknowledged, keyed by sequence number; its size is what the send
     * window counts.
     */
    private final Map<Integer, OutSegment> unacked = new HashMap<>();
    /**
     * Payloads that arrived ahead of recvNext, held until the gap before them fills.
     */
    private final Map<Integer, byte[]> outOfOrder = new HashMap<>();
    /**
     * In-order payloads ready for read, oldest first.
     */
    private final Queue<byte[]> readQueue = new ArrayDeque<>();

    private final long sessionId;
    private final InetSocketAddress remote;
    private final DatagramSender sender;
    private final boolean client;

    private Thread retransmitThread;

    /**
     * Payload read is currently draining; headOffset is the index of its next unread byte.
     */
    private byte[] current;
    private int headOffset;
    /**
     * Bytes delivered but not yet read, including what is left of current; checked against
     * MAX_QUEUED_BYTES.
     */
    private long queuedBytes;

    /**
     * Sequence numbers start at 1: sendSeq is the next number to assign, recvNext the next
     * in-order number expected and the cumulative ack sent to the peer.
     */
    private int sendSeq = 1;
    private int recvNext = 1;

    private boolean established;
    private boolean closed;

    /**
     * Set at construction so the receive timeout counts from creation until the first datagram.
     */
    private long lastReceiveMs = System.currentTimeMillis();
    private long lastSendMs;
    private long lastSynMs;

    /**
     * Starts the retransmit thread at once, so SYN retries and timeouts run from creation.
     */
    private UdpReliableStream(long sessionId, InetSocketAddress remote, DatagramSender sender, boolean client) {
        this.sessionId = sessionId;
        this.remote = remote;
        this.sender = sender;
        this.client = client;
        startLoops();
    }

    /**
     * Sends the first SYN; the retransmit loop repeats it every SYN_RETRY_MS until a SYN_ACK marks
     * the stream established.
     */
    public static UdpReliableStream createClient(long sessionId, InetSocketAddress remote, DatagramSender sender) {
        UdpReliableStream stream = new UdpReliableStream(sessionId, remote, sender, true);
        stream.sendSyn();
        return stream;
    }

    /**
     * The server side counts as established at once and answers with SYN_ACK; it sends another
     * SYN_ACK for each later SYN, which covers a lost SYN_ACK.
     */
    public static UdpReliableStream createServer(long sessionId, InetSocketAddress remote, DatagramSender sender) {
        UdpReliableStream stream = new UdpReliableStream(sessionId, remote, sender, false);
        synchronized (stream.lock) {
            stream.established = true;
            stream.sendControl(SYN_ACK);
        }
        return stream;
    }

    public long getSessionId() {
        return sessionId;
    }

    public InetSocketAddress getRemote() {
        return remote;
    }

    public boolean isEstablished() {
        synchronized (lock) {
            return established;
        }
    }

    public boolean isClosed() {
        synchronized (lock) {
            return closed;
        }
    }

    /**
     * Checks the same header fields as parse but only extracts the session id and kind, so a
     * caller can route a datagram by session before any stream exists.
     */
    public static boolean tryReadSession(byte[] data, int length, long[] sessionIdOut, int[] kindOut) {
        if (length < 30) {
            return false;
        }

        ByteBuffer buffer = ByteBuffer.wrap(data, 0, length).order(ByteOrder.BIG_ENDIAN);
        int magic = buffer.getInt(0);
        int version = data[4] & 0xff;
        int kind = data[5] & 0xff;

        if (magic != MAGIC || version != 1 || kind < SYN || kind > FIN) {
            return false;
        }

        sessionIdOut[0] = buffer.getLong(8);
        kindOut[0] = kind;
        return true;
    }

    /**
     * Polls every 25 ms; a stream closed before establishing, or a passed deadline, ends in the
     * same IOException.
     */
    public void waitForHandshake(long timeoutMs) throws IOException {
        long deadline = System.currentTimeMillis() + timeoutMs;

        while (System.currentTimeMillis() < deadline) {
            synchronized (lock) {
                if (established) {
                    return;
                }
                if (closed) {
                    break;
                }
            }

            try {
                Thread.sleep(25);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while waiting for the UDP handshake.", ex);
            }
        }

        throw new IOException("The UDP hole-punch handshake did not complete.");
    }

    /**
     * Datagrams that fail parsing or carry another session id are ignored without touching the
     * timeout clock.
     */
    public void handleDatagram(byte[] data, int length) {
        Packet packet = parse(data, length);
        if (packet == null || packet.sessionId != sessionId) {
            return;
        }

        synchronized (lock) {
            // After close only FIN is handled, and closeInternal then does nothing.
            if (closed && packet.kind != FIN) {
                return;
            }

            lastReceiveMs = System.currentTimeMillis();

            switch (packet.kind) {
                case SYN:
                    if (!client) {
                        established = true;
                        sendControl(SYN_ACK);
                    }
                    break;

                case SYN_ACK:
                    if (client && !established) {
                        established = true;
                        // Sequence numbering restarts at 1 when the handshake completes.
                        sendSeq = 1;
                        sendAck();
                    }
                    break;

                case DATA:
                    // Every DATA, including duplicates and dropped ones, gets an ACK with the
                    // current recvNext, so the sender learns what is still missing.
                    haveData(packet.seq, packet.payload);
                    sendAck();
                    break;

                case ACK:
                    processAck(packet.ack, packet.ackBits);
                    break;

                case FIN:
                    closeInternal();
                    break;

                default:
                    break;
            }
        }
    }

    public InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                int count = UdpReliableStream.this.read(one, 0, 1);
                // A return of 0 or -1 from the stream's read becomes end of stream.
                return count <= 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] buffer, int offset, int count) throws IOException {
                return UdpReliableStream.this.read(buffer, offset, count);
            }

            @Override
            public void close() {
                UdpReliableStream.this.close();
            }
        };
    }

    public OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int value) throws IOException {
                UdpReliableStream.this.write(new byte[]{(byte) value}, 0, 1);
            }

            @Override
            public void write(byte[] buffer, int offset, int length) throws IOException {
                UdpReliableStream.this.write(buffer, offset, length);
            }

            @Override
            public void close() {
                UdpReliableStream.this.close();
            }
        };
    }

    /**
     * Blocks until a byte is available or the stream is closed, and returns at most what is left
     * of one payload, so reads never span two segments.
     */
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }

        synchronized (lock) {
            // Checks every 50 ms; waking from notifyAll or the timeout both re-test the queue.
            while (current == null || headOffset >= current.length) {
                if (!readQueue.isEmpty()) {
                    current = readQueue.poll();
                    headOffset = 0;
                    continue;
                }

                // Closing does not discard queued data: -1 comes only once the queue and current
                // are both empty.
                if (closed) {
                    return -1;
                }

                try {
                    lock.wait(50);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    throw new IOException("UDP stream read interrupted.", ex);
                }
            }

            int count = Math.min(length, current.length - headOffset);
            System.arraycopy(current, headOffset, buffer, offset, count);
            headOffset += count;
            queuedBytes -= count;

            if (headOffset == current.length) {
                current = null;
                headOffset = 0;
            }

            return count;
        }
    }

    /**
     * Holds the lock while sending; lock.wait releases it, so handleDatagram can process ACKs that
     * open the window.
     */
    public void write(byte[] data, int offset, int length) throws IOException {
        synchronized (lock) {
            int position = offset;
            int remaining = length;

            while (remaining > 0) {
                // A close during this wait ends the loop and the check below throws.
                while (!closed && unacked.size() >= WINDOW_PACKETS) {
                    try {
                        lock.wait(50);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        throw new IOException("UDP stream write interrupted.", ex);
                    }
                }

                if (closed) {
                    throw new IOException("The UDP stream is closed.");
                }

                // A write of 3000 bytes becomes three segments of 1152, 1152 and 696 bytes.
                int count = Math.min(MAX_PAYLOAD, remaining);
                byte[] payload = new byte[count];
                System.arraycopy(data, position, payload, 0, count);

                int seq = sendSeq;
                sendSeq++;

                OutSegment segment = new OutSegment(seq, payload);
                unacked.put(seq, segment);
                // Each DATA also carries recvNext and the ack bits, so acknowledgements ride along
                // with outgoing data.
                sendPacket(DATA, seq, recvNext, buildAckBits(), payload);

                position += count;
                remaining -= count;
            }
        }
    }

    /**
     * Sends FIN only on the first close, then marks the stream closed and interrupts the
     * retransmit thread outside the lock.
     */
    @Override
    public void close() {
        Thread thread;

        synchronized (lock) {
            if (!closed) {
                try {
                    sendControl(FIN);
                } catch (Exception ignored) {
                }
            }
            closeInternal();
            thread = retransmitThread;
            retransmitThread = null;
        }

        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Runs under the lock for each DATA. Example: with recvNext 5, seq 7 is buffered; seq 5 is
     * appended and recvNext becomes 6; seq 6 is appended, then 7 is drained from outOfOrder and
     * recvNext becomes 8.
     */
    private void haveData(int seq, byte[] payload) {
        // Sequence numbers below recvNext are duplicates of data already delivered.
        if (compare(seq, recvNext) < 0) {
            return;
        }

        // Checked before buffering too, so out-of-order payloads are also held back when the read
        // queue is full.
        if (queuedBytes + payload.length > MAX_QUEUED_BYTES) {
            return;
        }

        if (seq == recvNext) {
            appendOrdered(payload);
            recvNext++;

            while (true) {
                byte[] pending = outOfOrder.remove(recvNext);
                if (pending == null) {
                    break;
                }
                appendOrdered(pending);
                recvNext++;
            }
            return;
        }

        // Only seq values below recvNext + OUT_OF_ORDER_LIMIT are kept; a repeat of a buffered seq
        // replaces the earlier payload.
        if (compare(seq, recvNext + OUT_OF_ORDER_LIMIT) < 0) {
            outOfOrder.put(seq, payload);
        }
    }

    /**
     * Empty payloads still advance recvNext in haveData but add nothing for read; notifyAll wakes
     * a waiting reader.
     */
    private void appendOrdered(byte[] payload) {
        if (payload.length == 0) {
            return;
        }

        readQueue.add(payload);
        queuedBytes += payload.length;
        lock.notifyAll();
    }

    /**
     * Acks beyond sendSeq name segments never sent and are ignored; otherwise every seq below ack
     * is dropped from unacked, and bit i of ackBits releases seq ack + i.
     */
    private void processAck(int ack, int ackBits) {
        if (compare(ack, sendSeq) > 0) {
            return;
        }

        if (compare(ack, 1) > 0) {
            List<Integer> remove = new ArrayList<>();
            for (Integer seq : unacked.keySet()) {
                if (compare(seq, ack) < 0) {
                    remove.add(seq);
                }
            }
            for (Integer seq : remove) {
                unacked.remove(seq);
            }
        }

        // Example: ack 10 with bits 2 and 5 set releases 12 and 15; only numbers above 1 and below
        // sendSeq are removed.
        for (int i = 0; i < 32; i++) {
            if (((1 << i) & ackBits) != 0) {
                int seq = ack + i;
                if (compare(seq, 1) > 0 && compare(seq, sendSeq) < 0) {
                    unacked.remove(seq);
                }
            }
        }

        // Wakes writers waiting for window space.
        lock.notifyAll();
    }

    /**
     * Bit i, for i from 1 to 31, reports that recvNext + i is buffered in outOfOrder; bit 0 is
     * never set because recvNext itself is missing.
     */
    private int buildAckBits() {
        int bits = 0;

        for (int i = 1; i < 32; i++) {
            if (outOfOrder.containsKey(recvNext + i)) {
                bits |= 1 << i;
            }
        }

        return bits;
    }

    /**
     * Pure ACKs carry seq 0 and no payload; the peer's handler reads only ack and ackBits from
     * them.
     */
    private void sendAck() {
        sendPacket(ACK, 0, recvNext, buildAckBits(), new byte[0]);
    }

    private void sendSyn() {
        lastSynMs = System.currentTimeMillis();
        sendControl(SYN);
    }

    private void sendControl(int kind) {
        sendPacket(kind, 0, recvNext, buildAckBits(), new byte[0]);
    }

    /**
     * Header layout, big-endian: magic (0-3), version 1 (4), kind (5), two zero bytes (6-7),
     * session id (8-15), seq (16-19), ack (20-23), ack bits (24-27), payload length (28-29),
     * payload from 30.
     */
    private void sendPacket(int kind, int seq, int ack, int ackBits, byte[] payload) {
        byte[] data = new byte[30 + payload.length];
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);

        buffer.putInt(MAGIC);
        buffer.put((byte) 1);
        buffer.put((byte) kind);
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        buffer.putLong(sessionId);
        buffer.putInt(seq);
        buffer.putInt(ack);
        buffer.putInt(ackBits);
        buffer.putShort((short) payload.length);

        System.arraycopy(payload, 0, data, 30, payload.length);

        // Recorded before the send, so a failed send still resets the keepalive clock.
        lastSendMs = System.currentTimeMillis();
        try {
            sender.send(data, remote);
        } catch (Exception ex) {
            Log.w(TAG, "UDP send failed: " + ex.getMessage());
            // A failed send closes the stream; the caller of sendPacket sees no exception.
            closeInternal();
        }
    }

    /**
     * Returns null for datagrams shorter than the header, with the wrong magic, version or kind,
     * or whose stated payload is too long or runs past length.
     */
    private static Packet parse(byte[] data, int length) {
        if (length < 30) {
            return null;
        }

        ByteBuffer buffer = ByteBuffer.wrap(data, 0, length).order(ByteOrder.BIG_ENDIAN);
        int magic = buffer.getInt(0);
        int version = data[4] & 0xff;
        int kind = data[5] & 0xff;

        if (magic != MAGIC || version != 1 || kind < SYN || kind > FIN) {
            return null;
        }

        Packet packet = new Packet();
        packet.kind = kind;
        packet.sessionId = buffer.getLong(8);
        packet.seq = buffer.getInt(16);
        packet.ack = buffer.getInt(20);
        packet.ackBits = buffer.getInt(24);

        // Masked with 0xffff so the length reads as unsigned 0 to 65535 before the bounds check.
        int payloadLength = buffer.getShort(28) & 0xffff;
        if (payloadLength > MAX_PAYLOAD || 30 + payloadLength > length) {
            return null;
        }

        packet.payload = new byte[payloadLength];
        System.arraycopy(data, 30, packet.payload, 0, payloadLength);
        return packet;
    }

    /**
     * Daemon thread, so it does not keep the process alive; it stops on interrupt or when it finds
     * the stream closed.
     */
    private void startLoops() {
        retransmitThread = new Thread(this::retransmitLoop, "DraretoDeskUdpRetransmit");
        retransmitThread.setDaemon(true);
        retransmitThread.start();
    }

    /**
     * Every 50 ms under the lock: repeat SYN, check the receive timeout, send a keepalive ACK,
     * then resend overdue segments.
     */
    private void retransmitLoop() {
        while (true) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                return;
            }

            synchronized (lock) {
                if (closed) {
                    return;
                }

                long now = System.currentTimeMillis();
                if (client && !established && now - lastSynMs >= SYN_RETRY_MS) {
                    sendSyn();
                }

                if (now - lastReceiveMs > RECEIVE_TIMEOUT_MS) {
                    Log.d(TAG, "UDP stream timed out.");
                    closeInternal();
                    return;
                }

                if (now - lastSendMs >= RECEIVE_TIMEOUT_MS / 10) {
                    sendAck();
                }

                // Iterates a copy of the values, since sendPacket can close the stream while the
                // loop runs.
                for (OutSegment segment : new ArrayList<>(unacked.values())) {
                    if (now - segment.lastSentMs < segment.rtoMs) {
                        continue;
                    }

                    segment.retries++;
                    // Once a segment's retries exceed MAX_RETRIES the whole stream closes.
                    if (segment.retries > MAX_RETRIES) {
                        Log.d(TAG, "UDP stream gave up on sequence " + segment.seq + ".");
                        closeInternal();
                        return;
                    }

                    segment.lastSentMs = now;
                    // Timeouts run 200, 320, 512, 819, 1310 ms, then stay at 2000, since 1310 ×
                    // 1.6 = 2096 is capped.
                    segment.rtoMs = Math.min(MAX_RTO_MS, (long) (segment.rtoMs * 1.6));
                    sendPacket(DATA, segment.seq, recvNext, buildAckBits(), segment.data);
                }
            }
        }
    }

    /**
     * Idempotent; notifyAll wakes blocked read and write calls so they can see the close.
     */
    private void closeInternal() {
        if (closed) {
            return;
        }

        closed = true;
        lock.notifyAll();
    }

    /**
     * Sequence numbers are compared as unsigned 32-bit values.
     */
    private static int compare(int left, int right) {
        return Integer.compareUnsigned(left, right);
    }

    /**
     * Transport the stream sends through; an exception from send makes sendPacket close the
     * stream.
     */
    public interface DatagramSender {
        void send(byte[] data, InetSocketAddress destination) throws IOException;
    }

    /**
     * Header fields and payload copied out of one datagram by parse.
     */
    private static final class Packet {
        int kind;
        long sessionId;
        int seq;
        int ack;
        int ackBits;
        byte[] payload;

        boolean valid() {
            return kind >= SYN && kind <= FIN;
        }
    }

    /**
     * One unacknowledged DATA segment with its own retry count and timeout; lastSentMs starts at
     * creation, matching the first send in write.
     */
    private static final class OutSegment {
        final int seq;
        final byte[] data;
        long lastSentMs;
        long rtoMs = INITIAL_RTO_MS;
        int retries;

        OutSegment(int seq, byte[] data) {
            this.seq = seq;
            this.data = data;
            this.lastSentMs = System.currentTimeMillis();
        }
    }
}
