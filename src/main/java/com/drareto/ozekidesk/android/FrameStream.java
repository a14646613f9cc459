/*
 * The one frame wire of every transport (relay, rendezvous, direct TLS, UDP punch, WebRTC data
 * channel): a 4-byte big-endian type, a 4-byte big-endian payload length, then the payload. JSON
 * frames carry UTF-8 text. read() returns null when the stream ends cleanly before a header, and
 * writes are serialized so that frames from several threads never interleave.
 */
package com.drareto.ozekidesk.android;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class FrameStream implements AutoCloseable {
    /** Frames larger than this are refused as corrupt. */
    public static final int MAX_PAYLOAD = 64 * 1024 * 1024;

    private final DataInputStream input;
    private final OutputStream rawOutput;
    private final BufferedOutputStream output;
    private final Object writeLock = new Object();

    public FrameStream(InputStream input, OutputStream output) {
        this.input = new DataInputStream(input);
        this.rawOutput = output;
        this.output = new BufferedOutputStream(output, 64 * 1024);
    }

    /** Reads one frame, or null at a clean end of stream. */
    public Frame read() throws IOException {
        int first = input.read();
        if (first < 0) {
            return null;
        }
        byte[] rest = new byte[7];
        input.readFully(rest);
        int type = (first << 24) | ((rest[0] & 0xFF) << 16) | ((rest[1] & 0xFF) << 8) | (rest[2] & 0xFF);
        int length = ((rest[3] & 0xFF) << 24) | ((rest[4] & 0xFF) << 16)
                | ((rest[5] & 0xFF) << 8) | (rest[6] & 0xFF);
        if (length < 0 || length > MAX_PAYLOAD) {
            throw new IOException("Invalid frame length " + length + ".");
        }
        byte[] payload = new byte[length];
        try {
            input.readFully(payload);
        } catch (EOFException ex) {
            throw new IOException("The stream ended inside a frame.", ex);
        }
        return new Frame(type, payload);
    }

    public void write(int type, byte[] payload) throws IOException {
        byte[] data = payload == null ? new byte[0] : payload;
        synchronized (writeLock) {
            byte[] header = new byte[8];
            putInt(header, 0, type);
            putInt(header, 4, data.length);
            output.write(header);
            output.write(data);
            output.flush();
        }
    }

    public void writeJson(int type, JSONObject json) throws IOException {
        write(type, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close() throws IOException {
        try {
            input.close();
        } finally {
            rawOutput.close();
        }
    }

    private static void putInt(byte[] target, int offset, int value) {
        target[offset] = (byte) (value >>> 24);
        target[offset + 1] = (byte) (value >>> 16);
        target[offset + 2] = (byte) (value >>> 8);
        target[offset + 3] = (byte) value;
    }

    /** One received frame: its type and raw payload. */
    public static final class Frame {
        public final int type;
        public final byte[] payload;

        public Frame(int type, byte[] payload) {
            this.type = type;
            this.payload = payload;
        }

        /** The payload as a JSON object; an empty or non-JSON payload reads as an empty object. */
        public JSONObject json() {
            try {
                return new JSONObject(new String(payload, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                return new JSONObject();
            }
        }
    }
}
