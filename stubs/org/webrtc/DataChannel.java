/*
 * Stand-in for Android's org.webrtc library that hands on to webrtc-java (dev.onvoid.webrtc).
 * A data channel wrapping webrtc-java's RTCDataChannel with Android's method names. Observer
 * callbacks arrive on WebRTC's own threads, and a received Buffer is valid only during
 * onMessage, as on Android. After dispose the channel reports CLOSED and refuses to send instead
 * of reaching the released native object.
 */
package org.webrtc;

import java.nio.ByteBuffer;

import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelBuffer;
import dev.onvoid.webrtc.RTCDataChannelInit;
import dev.onvoid.webrtc.RTCDataChannelObserver;
import dev.onvoid.webrtc.RTCDataChannelState;

public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        /** -1 leaves the limit unset. */
        public int maxRetransmitTimeMs = -1;
        /** -1 leaves the limit unset. */
        public int maxRetransmits = -1;

        RTCDataChannelInit toRtc() {
            RTCDataChannelInit init = new RTCDataChannelInit();
            init.ordered = ordered;
            init.maxPacketLifeTime = maxRetransmitTimeMs;
            init.maxRetransmits = maxRetransmits;
            return init;
        }
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State {
        CONNECTING,
        OPEN,
        CLOSING,
        CLOSED
    }

    private final RTCDataChannel channel;
    private volatile boolean disposed;

    DataChannel(RTCDataChannel channel) {
        this.channel = channel;
    }

    public String label() {
        return disposed ? null : channel.getLabel();
    }

    public void registerObserver(Observer observer) {
        if (disposed) {
            return;
        }
        channel.registerObserver(new RTCDataChannelObserver() {
            @Override
            public void onBufferedAmountChange(long previousAmount) {
                observer.onBufferedAmountChange(previousAmount);
            }

            @Override
            public void onStateChange() {
                observer.onStateChange();
            }

            @Override
            public void onMessage(RTCDataChannelBuffer buffer) {
                observer.onMessage(new Buffer(buffer.data, buffer.binary));
            }
        });
    }

    public void unregisterObserver() {
        if (!disposed) {
            channel.unregisterObserver();
        }
    }

    /**
     * Sends the buffer's remaining bytes and returns whether the channel accepted them. The
     * buffer's position is left unchanged.
     */
    public boolean send(Buffer buffer) {
        if (disposed) {
            return false;
        }
        // webrtc-java sends the whole backing array of a heap buffer, so the remaining bytes are
        // copied into an array of their own first.
        byte[] bytes = new byte[buffer.data.remaining()];
        buffer.data.duplicate().get(bytes);
        try {
            channel.send(new RTCDataChannelBuffer(ByteBuffer.wrap(bytes), buffer.binary));
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    public State state() {
        if (disposed) {
            return State.CLOSED;
        }
        RTCDataChannelState state = channel.getState();
        return state == null ? State.CLOSED : State.valueOf(state.name());
    }

    public long bufferedAmount() {
        return disposed ? 0 : channel.getBufferedAmount();
    }

    public void close() {
        if (!disposed) {
            channel.close();
        }
    }

    /**
     * Releases the native channel; later calls are ignored.
     */
    public void dispose() {
        synchronized (this) {
            if (disposed) {
                return;
            }
            disposed = true;
        }
        channel.dispose();
    }
}
