/*
 * Converts a VideoPacket to and from a byte array made of a fixed 32-byte big-endian header
 * followed by the encoded data. pack also writes the screen origin and monitor index, which unpack
 * reads past and discards.
 */
package com.drareto.ozekidesk.android;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Binary layout of the video frame packets carried over the data stream. */
public final class VideoFrames {
    public static final int HEADER_SIZE = 32;

    private VideoFrames() {
    }

    public static byte[] pack(final VideoPacket packet, final int originX, final int originY,
            final int monitorIndex) {
        // Header layout: codec byte, flag byte (bit 0 is the key frame), two zero bytes, then
        // width, height, originX, originY and monitor as 4-byte ints, then an 8-byte timestamp, 32
        // bytes in all.
        final byte[] payload = new byte[packet.data.length + HEADER_SIZE];
        final ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN);
        buffer.put((byte) packet.codec);
        buffer.put((byte) (packet.keyFrame ? 1 : 0));
        buffer.putShort((short) 0);
        buffer.putInt(packet.width);
        buffer.putInt(packet.height);
        buffer.putInt(originX);
        buffer.putInt(originY);
        buffer.putInt(monitorIndex);
        buffer.putLong(packet.timestampTicks);
        buffer.put(packet.data);
        return payload;
    }

    public static VideoPacket unpack(final byte[] payload) {
        if (payload == null || payload.length < HEADER_SIZE) {
            throw new IllegalArgumentException("Video frame payload is too short.");
        }
        final ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN);
        // Masked so the codec and flags read as unsigned values from 0 to 255.
        final int codec = buffer.get() & 0xFF;
        final int flags = buffer.get() & 0xFF;
        buffer.getShort();
        final int width = buffer.getInt();
        final int height = buffer.getInt();
        buffer.getInt();
        buffer.getInt();
        buffer.getInt();
        final long timestamp = buffer.getLong();
        final byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        // Everything after byte 32 becomes the data, possibly empty. The codec is checked after
        // copying, and an invalid id still throws.
        if (!VideoCodec.isVideo(codec)) {
            throw new IllegalArgumentException("Invalid video frame codec " + codec + ".");
        }
        // Only bit 0 of the flags is used.
        return new VideoPacket(codec, (flags & 0x01) != 0, data, width, height, timestamp);
    }
}
