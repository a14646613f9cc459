/*
 * Holds one encoded frame's codec id, key-frame flag, data, size and timestamp, as built by
 * VideoFrames.unpack or written by pack. The data array is stored as passed, not copied.
 */
package com.drareto.ozekidesk.android;

/** One encoded frame exactly as it travels in a video data-stream packet. */
public final class VideoPacket {
    public final int codec;
    public final boolean keyFrame;
    public final byte[] data;
    public final int width;
    public final int height;
    public final long timestampTicks;

    /**
     * Not set by the constructor, so it starts at 0. Being volatile, a write from one thread is
     * visible to others.
     */
    public volatile long receivedAtMs;

    public VideoPacket(final int codec, final boolean keyFrame, final byte[] data, final int width,
            final int height, final long timestampTicks) {
        this.codec = codec;
        this.keyFrame = keyFrame;
        this.data = data;
        this.width = width;
        this.height = height;
        this.timestampTicks = timestampTicks;
    }
}
