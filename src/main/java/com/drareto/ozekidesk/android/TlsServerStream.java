/*
 * Runs a TLS 1.2 endpoint on top of a raw input stream and output stream by driving an SSLEngine
 * by hand. handshake() steps the engine's state machine until it stops handshaking. After that,
 * read() pulls network bytes into netIn, unwraps them into appIn and copies them out, and write()
 * wraps caller bytes into netOut and sends each record at once. The read path can also wrap when
 * the engine asks for NEED_WRAP, so every use of netOut happens under engineLock. appIn and netIn
 * stay in read mode (flipped) between calls, while netOut is cleared before each wrap.
 */
package com.drareto.ozekidesk.android;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

/**
 * TLS endpoint over a pair of plain streams, driven by an SSLEngine limited to TLSv1.2.
 */
public final class TlsServerStream implements AutoCloseable {
    /**
     * Guards netOut and every engine.wrap call, whether it comes from write, close or the read
     * path; read itself takes no lock.
     */
    private final Object engineLock = new Object();
    private final InputStream networkIn;
    private final OutputStream networkOut;
    private final SSLEngine engine;
    /**
     * Decrypted bytes not yet handed to the caller, kept flipped so position..limit is the unread
     * part.
     */
    private ByteBuffer appIn;
    /**
     * Raw TLS bytes from networkIn that are not yet unwrapped, also kept flipped between calls.
     */
    private ByteBuffer netIn;
    /**
     * Filled by wrap in write mode after a clear, then flipped and sent by flushNetOut.
     */
    private ByteBuffer netOut;
    /**
     * Set when the engine reports CLOSED or the network stream ends; read returns -1 once appIn is
     * drained.
     */
    private boolean inboundClosed;
    /**
     * Makes a second close() a no-op.
     */
    private boolean closed;

    public TlsServerStream(InputStream networkIn, OutputStream networkOut, SSLContext sslContext, boolean clientMode) {
        this.networkIn = networkIn;
        this.networkOut = networkOut;
        engine = sslContext.createSSLEngine();
        engine.setUseClientMode(clientMode);
        // Client authentication is only a server-side setting, so it is left alone in client mode.
        if (!clientMode) {
            engine.setNeedClientAuth(false);
        }
        engine.setEnabledProtocols(new String[]{"TLSv1.2"});

        // Twice the session's sizes, but never below 32,768; a reported 10,000 gives 20,000,
        // raised to 32,768, while 20,000 gives 40,000.
        int applicationCapacity = Math.max(32_768, engine.getSession().getApplicationBufferSize() * 2);
        int packetCapacity = Math.max(32_768, engine.getSession().getPacketBufferSize() * 2);
        appIn = ByteBuffer.allocate(applicationCapacity);
        ((Buffer) appIn).flip();
        netIn = ByteBuffer.allocate(packetCapacity);
        ((Buffer) netIn).flip();
        // Not flipped, because every user clears it before wrapping into it.
        netOut = ByteBuffer.allocate(packetCapacity);
    }

    public TlsServerStream(InputStream networkIn, OutputStream networkOut, SSLContext sslContext) {
        this(networkIn, networkOut, sslContext, false);
    }

    /**
     * Call once before read or write. The status is re-read after each step, so one step may leave
     * the engine in any state. FINISHED and NOT_HANDSHAKING both end the loop, and any other
     * status throws.
     */
    public void handshake() throws IOException {
        engine.beginHandshake();
        while (true) {
            SSLEngineResult.HandshakeStatus status = engine.getHandshakeStatus();
            switch (status) {
                case NEED_WRAP:
                    wrapHandshake();
                    break;
                case NEED_UNWRAP:
                    unwrapHandshake();
                    break;
                case NEED_TASK:
                    runTasks();
                    break;
                case FINISHED:
                case NOT_HANDSHAKING:
                    return;
                default:
                    throw new SSLException("Unsupported TLS handshake state " + status);
            }
        }
    }

    public InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                // The outer read returns at least one byte or -1, and the mask maps a signed byte
                // such as -1 to 255.
                final byte[] oneByte = new byte[1];
                final int read = TlsServerStream.this.read(oneByte, 0, 1);
                return read <= 0 ? -1 : oneByte[0] & 0xFF;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                return TlsServerStream.this.read(buffer, offset, length);
            }
        };
    }

    public OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int value) throws IOException {
                TlsServerStream.this.write(new byte[]{(byte) value}, 0, 1);
            }

            @Override
            public void write(byte[] buffer, int offset, int length) throws IOException {
                TlsServerStream.this.write(buffer, offset, length);
            }

            // Nothing to do, because write already flushes networkOut after each record.
            @Override
            public void flush() {
            }
        };
    }

    /**
     * Loops until appIn holds data, running tasks, sending handshake output, refilling netIn only
     * when it is empty, and unwrapping. If the network ends, readNetwork throws EOFException from
     * this call and sets inboundClosed, so later calls with an empty appIn return -1.
     */
    public int read(byte[] destination, int offset, int length) throws IOException {
        if (length == 0) return 0;
        while (!appIn.hasRemaining()) {
            if (inboundClosed) return -1;
            SSLEngineResult.HandshakeStatus status = engine.getHandshakeStatus();
            if (status == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                runTasks();
                continue;
            }
            if (status == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                wrapHandshake();
                continue;
            }
            if (!netIn.hasRemaining()) {
                readNetwork();
            }
            unwrap();
        }

        // Bytes left over stay in appIn for the next call; with 100 unread and length 30, this
        // call returns 30 and 70 remain.
        final int copyLength = Math.min(length, appIn.remaining());
        appIn.get(destination, offset, copyLength);
        return copyLength;
    }

    /**
     * Holds engineLock for the whole buffer, so records from two writers never interleave. A
     * single call can produce several records, each sent as soon as it is wrapped.
     */
    public void write(byte[] source, int offset, int length) throws IOException {
        if (length == 0) return;
        synchronized (engineLock) {
            final ByteBuffer appOut = ByteBuffer.wrap(source, offset, length);
            while (appOut.hasRemaining()) {
                final SSLEngineResult.HandshakeStatus status = engine.getHandshakeStatus();
                if (status == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                    runTasks();
                    continue;
                }
                if (status == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                    wrapHandshake();
                    if (!appOut.hasRemaining()) return;
                }
                ((Buffer) netOut).clear();
                // Consumes from appOut's position and writes one record into netOut.
                final SSLEngineResult result = engine.wrap(appOut, netOut);
                switch (result.getStatus()) {
                    case OK:
                    case CLOSED:
                        // CLOSED also flushes, so whatever the engine produced, such as a closing
                        // alert, still goes out.
                        flushNetOut();
                        break;
                    case BUFFER_OVERFLOW:
                        // On overflow the engine consumes nothing, so after doubling netOut the
                        // loop wraps the same bytes again.
                        netOut = enlargeWriteBuffer(netOut);
                        break;
                    case BUFFER_UNDERFLOW:
                        throw new SSLException("Unexpected TLS buffer underflow while writing.");
                    default:
                        throw new SSLException("TLS write failed with " + result.getStatus());
                }
            }
        }
    }

    @Override
    public void close() {
        // Sends close_notify: closeOutbound, then wrapping an empty buffer up to four times until
        // the engine reports outbound done. networkIn and networkOut are left open, and any
        // failure is swallowed.
        if (closed) return;
        closed = true;
        try {
            synchronized (engineLock) {
                engine.closeOutbound();
                for (int attempt = 0; attempt < 4 && !engine.isOutboundDone(); attempt++) {
                    ((Buffer) netOut).clear();
                    final SSLEngineResult result = engine.wrap(ByteBuffer.allocate(0), netOut);
                    if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                        netOut = enlargeWriteBuffer(netOut);
                    } else {
                        flushNetOut();
                    }
                }
            }
        } catch (Exception ignored) {
            // Closing is best-effort.
        }
    }

    /**
     * Wraps an empty application buffer so the engine emits only handshake data. On overflow it
     * only enlarges netOut and returns, and the caller's loop sees NEED_WRAP again and retries.
     */
    private void wrapHandshake() throws IOException {
        // The read path also wraps, so the shared output buffer is used under the write lock.
        synchronized (engineLock) {
            ((Buffer) netOut).clear();
            final SSLEngineResult result = engine.wrap(ByteBuffer.allocate(0), netOut);
            if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                netOut = enlargeWriteBuffer(netOut);
                return;
            }
            if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                throw new SSLException("Unexpected TLS buffer underflow during handshake.");
            }
            flushNetOut();
        }
        runTasks();
    }

    /**
     * One NEED_UNWRAP step. It relies on appIn holding no unread data, since clear() drops it. On
     * underflow it appends network bytes to the partial record and returns, and the handshake loop
     * calls it again.
     */
    private void unwrapHandshake() throws IOException {
        if (!netIn.hasRemaining()) {
            readNetwork();
        }
        ((Buffer) appIn).clear();
        final SSLEngineResult result = engine.unwrap(netIn, appIn);
        ((Buffer) appIn).flip();
        if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
            appIn = enlargeReadBuffer(appIn);
            return;
        }
        if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
            appendMoreNetworkData();
            return;
        }
        if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
            inboundClosed = true;
        }
        runTasks();
    }

    /**
     * Called from read only when appIn is empty, so clearing it loses nothing. Once the result is
     * handled, it performs any task or wrap the engine now wants, which lets a peer's handshake
     * messages be answered while reading.
     */
    private void unwrap() throws IOException {
        ((Buffer) appIn).clear();
        final SSLEngineResult result = engine.unwrap(netIn, appIn);
        ((Buffer) appIn).flip();
        switch (result.getStatus()) {
            case OK:
                // Nothing consumed or produced, no handshake pending and no bytes left means more
                // network input is needed; reading here keeps read's loop from spinning.
                if (result.bytesConsumed() == 0 && result.bytesProduced() == 0
                        && engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING
                        && !netIn.hasRemaining()) {
                    readNetwork();
                }
                break;
            case BUFFER_OVERFLOW:
                appIn = enlargeReadBuffer(appIn);
                break;
            case BUFFER_UNDERFLOW:
                appendMoreNetworkData();
                break;
            case CLOSED:
                inboundClosed = true;
                break;
            default:
                throw new SSLException("TLS read failed with " + result.getStatus());
        }
        final SSLEngineResult.HandshakeStatus status = engine.getHandshakeStatus();
        if (status == SSLEngineResult.HandshakeStatus.NEED_TASK) {
            runTasks();
        } else if (status == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
            wrapHandshake();
        }
    }

    /**
     * Keeps a partial record: compact moves the unread bytes to the front, the read appends after
     * them, and flip restores read mode. For example, 3 leftover bytes end at index 3, and reading
     * n more gives limit 3+n.
     */
    private void appendMoreNetworkData() throws IOException {
        if (netIn.hasRemaining()) {
            netIn.compact();
            readIntoNetBuffer();
            ((Buffer) netIn).flip();
        } else {
            readNetwork();
        }
    }

    /**
     * Replaces netIn's contents, so call it only when netIn has nothing unread.
     */
    private void readNetwork() throws IOException {
        ((Buffer) netIn).clear();
        readIntoNetBuffer();
        ((Buffer) netIn).flip();
        if (!netIn.hasRemaining()) {
            inboundClosed = true;
            throw new EOFException("TLS stream closed.");
        }
    }

    /**
     * Expects netIn in write mode and reads straight into its backing array at the position.
     */
    private void readIntoNetBuffer() throws IOException {
        // A full buffer is doubled first. The write-mode copy keeps 0..position, so the bytes
        // already read survive.
        if (!netIn.hasRemaining()) netIn = enlargeWriteBuffer(netIn);
        final int read = networkIn.read(
                netIn.array(),
                netIn.arrayOffset() + netIn.position(),
                netIn.remaining());
        if (read < 0) {
            inboundClosed = true;
            throw new EOFException("TLS stream closed by the peer.");
        }
        // A zero-length read falls back to a blocking single-byte read, so each call adds at least
        // one byte or throws.
        if (read == 0) {
            final int singleByte = networkIn.read();
            if (singleByte < 0) {
                inboundClosed = true;
                throw new EOFException("TLS stream closed by the peer.");
            }
            netIn.put((byte) singleByte);
        } else {
            ((Buffer) netIn).position(netIn.position() + read);
        }
    }

    /**
     * Flips to expose what wrap wrote, sends it, then moves the position to the limit so nothing
     * is sent twice.
     */
    private void flushNetOut() throws IOException {
        ((Buffer) netOut).flip();
        if (netOut.hasRemaining()) {
            networkOut.write(netOut.array(),
                    netOut.arrayOffset() + netOut.position(),
                    netOut.remaining());
            networkOut.flush();
        }
        ((Buffer) netOut).position(netOut.limit());
    }

    /**
     * Runs the engine's delegated tasks on the calling thread until none remain.
     */
    private void runTasks() {
        Runnable task;
        while ((task = engine.getDelegatedTask()) != null) {
            task.run();
        }
    }

    /**
     * For read-mode buffers. The duplicate copies position..limit without moving the original, and
     * the flip leaves the result in read mode; 10 unread bytes in 32,768 become 10 unread at the
     * start of 65,536.
     */
    private static ByteBuffer enlargeReadBuffer(ByteBuffer readBuffer) {
        final ByteBuffer larger = ByteBuffer.allocate(readBuffer.capacity() * 2);
        larger.put(readBuffer.duplicate());
        ((Buffer) larger).flip();
        return larger;
    }

    /**
     * For write-mode buffers. Flipping the copy takes 0..position, and the result stays in write
     * mode with the same position so filling can continue.
     */
    private static ByteBuffer enlargeWriteBuffer(ByteBuffer writeBuffer) {
        final ByteBuffer larger = ByteBuffer.allocate(writeBuffer.capacity() * 2);
        final ByteBuffer copy = writeBuffer.duplicate();
        ((Buffer) copy).flip();
        larger.put(copy);
        return larger;
    }
}
