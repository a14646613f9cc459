/*
 * Turns a WebRTC data channel into a pair of byte streams. The constructor registers an observer
 * that copies every received binary message into a queue, which the input stream reads in order;
 * text messages are ignored. The input stream returns -1 once the queue is drained and the channel
 * has closed, or at once after close. The output stream sends each write as binary messages of at
 * most 16 KiB, and waits while the channel's buffered amount is above BUFFER_HIGH_WATER, so a fast
 * writer cannot pile up unbounded data inside WebRTC. Observer callbacks arrive on WebRTC's
 * threads; all shared state is guarded by one lock object, which the streams and waitForOpen also
 * wait on.
 */
package com.drareto.ozekidesk.android;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

import org.webrtc.DataChannel;

public final class DataChannelStream implements Closeable {
    /**
     * Largest message the output stream sends; 16 KiB is the size every WebRTC stack accepts.
     */
    private static final int MAX_MESSAGE = 16 * 1024;
    /**
     * Writers wait while more than this many bytes are queued in the channel.
     */
    private static final long BUFFER_HIGH_WATER = 1024 * 1024;
    /**
     * Waits poll the channel at this interval as well as waking on callbacks, since not every
     * change (such as the buffered amount falling) is guaranteed a callback.
     */
    private static final long POLL_MS = 50;

    private final DataChannel channel;
    private final Object lock = new Object();
    /**
     * Received messages not yet fully read, oldest first; guarded by lock.
     */
    private final ArrayDeque<byte[]> received = new ArrayDeque<>();
    /**
     * Read position inside the head of received; guarded by lock.
     */
    private int headOffset;
    /**
     * Set when the channel reports CLOSING or CLOSED; guarded by lock.
     */
    private boolean channelEnded;
    /**
     * Set by close; guarded by lock.
     */
    private boolean closed;

    private final InputStream input = new ChannelInputStream();
    private final OutputStream output = new ChannelOutputStream();

    public DataChannelStream(DataChannel channel) {
        if (channel == null) {
            throw new IllegalArgumentException("channel");
        }
        this.channel = channel;
        channel.registerObserver(new DataChannel.Observer() {
            @Override
            public void onBufferedAmountChange(long previousAmount) {
                synchronized (lock) {
                    lock.notifyAll();
                }
            }

            @Override
            public void onStateChange() {
                DataChannel.State state = channel.state();
                synchronized (lock) {
                    if (state == DataChannel.State.CLOSING || state == DataChannel.State.CLOSED) {
                        channelEnded = true;
                    }
                    lock.notifyAll();
                }
            }

            @Override
            public void onMessage(DataChannel.Buffer buffer) {
                if (!buffer.binary) {
                    return;
                }
                // The buffer is only valid during this callback, so its bytes are copied out.
                byte[] bytes = new byte[buffer.data.remaining()];
                buffer.data.get(bytes);
                if (bytes.length == 0) {
                    return;
                }
                synchronized (lock) {
                    if (!closed) {
                        received.addLast(bytes);
                        lock.notifyAll();
                    }
                }
            }
        });
    }

    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    /**
     * Returns once the channel is OPEN. Throws when it closes first, when this stream is closed,
     * or when timeoutMillis passes.
     */
    public void waitForOpen(long timeoutMillis) throws IOException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (lock) {
            while (true) {
                if (closed) {
                    throw new IOException("The WebRTC data channel stream is closed.");
                }
                DataChannel.State state = channel.state();
                if (state == DataChannel.State.OPEN) {
                    return;
                }
                if (channelEnded
                        || state == DataChannel.State.CLOSING
                        || state == DataChannel.State.CLOSED) {
                    throw new IOException("The WebRTC data channel closed before opening.");
                }
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    throw new IOException("The WebRTC data channel did not open in time.");
                }
                waitOnLock(Math.min(remaining, POLL_MS));
            }
        }
    }

    public long bufferedAmount() {
        return channel.bufferedAmount();
    }

    /**
     * Ends both streams and closes the channel. The caller still owns the channel and disposes of
     * it. Later calls do nothing.
     */
    @Override
    public void close() {
        synchronized (lock) {
            if (closed) {
                return;
            }
            closed = true;
            received.clear();
            lock.notifyAll();
        }
        try {
            channel.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Waits on lock, which the caller holds, and turns an interruption into an IOException after
     * restoring the thread's interrupt flag.
     */
    private void waitOnLock(long millis) throws IOException {
        try {
            lock.wait(millis);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting on the WebRTC data channel.",
                    exception);
        }
    }

    private final class ChannelInputStream extends InputStream {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            int count = read(one, 0, 1);
            return count < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (offset < 0 || length < 0 || length > buffer.length - offset) {
                throw new IndexOutOfBoundsException();
            }
            if (length == 0) {
                return 0;
            }
            synchronized (lock) {
                // Messages that arrived before the channel closed are still delivered.
                while (received.isEmpty() && !channelEnded && !closed) {
                    waitOnLock(POLL_MS);
                    if (received.isEmpty() && isChannelClosed()) {
                        channelEnded = true;
                    }
                }
                if (received.isEmpty()) {
                    return -1;
                }
                int copied = 0;
                while (copied < length && !received.isEmpty()) {
                    byte[] head = received.peekFirst();
                    int count = Math.min(length - copied, head.length - headOffset);
                    System.arraycopy(head, headOffset, buffer, offset + copied, count);
                    copied += count;
                    headOffset += count;
                    if (headOffset == head.length) {
                        received.removeFirst();
                        headOffset = 0;
                    }
                }
                return copied;
            }
        }

        @Override
        public int available() {
            synchronized (lock) {
                int total = 0;
                for (byte[] message : received) {
                    total += message.length;
                }
                return total - headOffset;
            }
        }

        @Override
        public void close() {
            DataChannelStream.this.close();
        }
    }

    private final class ChannelOutputStream extends OutputStream {
        @Override
        public void write(int value) throws IOException {
            write(new byte[] {(byte) value}, 0, 1);
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            if (offset < 0 || length < 0 || length > buffer.length - offset) {
                throw new IndexOutOfBoundsException();
            }
            int sent = 0;
            while (sent < length) {
                awaitWritable();
                int count = Math.min(MAX_MESSAGE, length - sent);
                if (!channel.send(new DataChannel.Buffer(
                        ByteBuffer.wrap(buffer, offset + sent, count), true))) {
                    throw new IOException("The WebRTC data channel refused a message.");
                }
                sent += count;
            }
        }

        @Override
        public void close() {
            DataChannelStream.this.close();
        }

        /**
         * Waits while the channel is still connecting or holds more than BUFFER_HIGH_WATER bytes,
         * and throws once it is closed.
         */
        private void awaitWritable() throws IOException {
            synchronized (lock) {
                while (true) {
                    if (closed) {
                        throw new IOException("The WebRTC data channel stream is closed.");
                    }
                    DataChannel.State state = channel.state();
                    if (state == DataChannel.State.CLOSING || state == DataChannel.State.CLOSED) {
                        throw new IOException("The WebRTC data channel is closed.");
                    }
                    if (state == DataChannel.State.OPEN
                            && channel.bufferedAmount() <= BUFFER_HIGH_WATER) {
                        return;
                    }
                    waitOnLock(POLL_MS);
                }
            }
        }
    }

    private boolean isChannelClosed() {
        DataChannel.State state = channel.state();
        return state == DataChannel.State.CLOSING || state == DataChannel.State.CLOSED;
    }
}
