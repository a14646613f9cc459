/*
 * Plays a stream of raw PCM chunks on a background writer thread. Callers hand chunks to play,
 * which rebuilds the AudioTrack whenever the format changes and queues the bytes; the daemon
 * writer thread takes them from the queue and blocks on the current track until each is written.
 * Both threads share the track field, so the writer re-reads it for each chunk. close stops the
 * thread and releases the track, after which play ignores all input.
 */
package com.drareto.ozekidesk.android;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

/** Plays remote PCM audio chunks through a streaming AudioTrack. */
public final class RemoteAudioPlayer implements AutoCloseable {
    private static final String TAG = "DraretoDeskAudioOut";
    /**
     * Holds at most 32 chunks between play and the writer thread.
     */
    private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>(32);
    private final Thread writer = new Thread(this::writeLoop, "DraretoDeskRemoteAudio");
    private volatile AudioTrack track;
    private volatile boolean running = true;
    private volatile int sampleRate;
    private volatile int channels;
    private volatile int bits;
    private volatile boolean isFloat;

    public RemoteAudioPlayer() {
        writer.setDaemon(true);
        writer.start();
    }

    /**
     * Called from the producer side; returns without waiting for playback.
     */
    public void play(byte[] pcm, int sampleRate, int channels, int bits, boolean isFloat) {
        if (!running || pcm == null || pcm.length == 0) return;
        try {
            // Any change in rate, channels, bit depth or float flag replaces the track before this
            // chunk is queued, so it plays with its own format.
            if (track == null || sampleRate != this.sampleRate || channels != this.channels || bits != this.bits || isFloat != this.isFloat) {
                createTrack(sampleRate, channels, bits, isFloat);
            }
            // offer drops the chunk instead of blocking the caller when 32 chunks are already
            // waiting.
            queue.offer(pcm);
        } catch (Exception error) {
            Log.w(TAG, "Remote audio could not be queued: " + error.getMessage());
        }
    }

    /**
     * Synchronized with releaseTrack so two format changes cannot build tracks at the same time.
     */
    private synchronized void createTrack(int sampleRate, int channels, int bits, boolean isFloat) {
        releaseTrack();
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bits = bits;
        this.isFloat = isFloat;
        // Any channel count other than 1 is played as stereo.
        int channelMask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int encoding = isFloat ? AudioFormat.ENCODING_PCM_FLOAT
                : bits == 8 ? AudioFormat.ENCODING_PCM_8BIT
                : bits == 24 ? AudioFormat.ENCODING_PCM_24BIT_PACKED
                : bits == 32 ? AudioFormat.ENCODING_PCM_32BIT : AudioFormat.ENCODING_PCM_16BIT;
        int minimum = AudioTrack.getMinBufferSize(sampleRate, channelMask, encoding);
        // Doubles the platform minimum but never goes below 16384 bytes; a minimum of 3840 gives
        // 7680, so 16384 is used. It is then cut to whole frames, as the builder requires; 24-bit
        // stereo frames are 6 bytes.
        int sampleBytes = encoding == AudioFormat.ENCODING_PCM_8BIT ? 1
                : encoding == AudioFormat.ENCODING_PCM_16BIT ? 2
                : encoding == AudioFormat.ENCODING_PCM_24BIT_PACKED ? 3 : 4;
        int frameBytes = (channels == 1 ? 1 : 2) * sampleBytes;
        int buffer = Math.max(16384, minimum * 2) / frameBytes * frameBytes;
        AudioTrack created = null;
        try {
            created = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(encoding)
                            .setSampleRate(sampleRate)
                            .setChannelMask(channelMask)
                            .build())
                    .setBufferSizeInBytes(buffer)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            created.play();
            // Published only after play() succeeds, so the writer never sees a track that is not
            // started; on failure the field stays null from releaseTrack.
            track = created;
            Log.i(TAG, "Remote audio output started (" + sampleRate + " Hz, " + channels + " ch, " + bits + " bit).");
        } catch (Exception error) {
            Log.w(TAG, "Remote audio output could not start: " + error.getMessage());
            // A track that was built but failed to start is released here, as it was never
            // published.
            if (created != null) {
                try { created.release(); } catch (Exception ignored) {}
            }
        }
    }

    private void writeLoop() {
        while (running) {
            try {
                byte[] packet = queue.take();
                // Snapshot of the shared field, because createTrack or close may replace it at any
                // time.
                AudioTrack active = track;
                // With no track, the chunk is dropped rather than held.
                if (active == null) continue;
                int offset = 0;
                while (offset < packet.length && running) {
                    int written = active.write(packet, offset, packet.length - offset, AudioTrack.WRITE_BLOCKING);
                    // A negative error code or zero stops this chunk, and the loop goes on to the
                    // next one.
                    if (written <= 0) break;
                    offset += written;
                }
            } catch (InterruptedException expected) {
                // close interrupts the thread to wake it from take, which ends the loop.
                break;
            } catch (Exception error) {
                if (running) Log.w(TAG, "Remote audio write failed: " + error.getMessage());
            }
        }
    }

    private synchronized void releaseTrack() {
        AudioTrack active = track;
        // Cleared first so the writer's next snapshot finds no track.
        track = null;
        if (active == null) return;
        // Each call is in its own try so a failing pause or stop still reaches release.
        try { active.pause(); } catch (Exception ignored) {}
        try { active.stop(); } catch (Exception ignored) {}
        try { active.release(); } catch (Exception ignored) {}
    }

    @Override public void close() {
        // The flag is set before the interrupt so the loop cannot go round again after waking.
        running = false;
        writer.interrupt();
        queue.clear();
        releaseTrack();
    }
}
