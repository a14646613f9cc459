/*
 * Captures the audio that other apps play, through the screen's MediaProjection, and hands
 * 16-bit stereo PCM blocks to every session that listens. Recording runs only while someone
 * listens.
 */
package com.drareto.ozekidesk.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class AudioHub {
    public static final int SAMPLE_RATE = 48000;
    public static final int CHANNELS = 2;

    public interface Listener {
        void onAudio(byte[] pcm, int sampleRate, int channels, int bits, boolean floatSamples);
    }

    private final Context context;
    private final CaptureEngine capture;
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    private Thread recorder;
    private volatile boolean recording;

    public AudioHub(Context context, CaptureEngine capture) {
        this.context = context.getApplicationContext();
        this.capture = capture;
    }

    /** Playback capture needs the microphone permission and a running screen capture. */
    public boolean isSupported() {
        return context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED
                && capture != null && capture.getProjection() != null;
    }

    public synchronized void addListener(Listener listener) {
        listeners.add(listener);
        if (recorder == null && isSupported()) {
            recording = true;
            recorder = new Thread(this::record, "DraretoDeskAudio");
            recorder.setDaemon(true);
            recorder.start();
        }
    }

    public synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            stopRecording();
        }
    }

    @SuppressWarnings("MissingPermission")
    private void record() {
        MediaProjection projection = capture.getProjection();
        if (projection == null) {
            return;
        }
        AudioPlaybackCaptureConfiguration config =
                new AudioPlaybackCaptureConfiguration.Builder(projection)
                        .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                        .addMatchingUsage(AudioAttributes.USAGE_GAME)
                        .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                        .build();
        AudioFormat format = new AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(SAMPLE_RATE)
                .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                .build();
        // 20 ms blocks: 48000 * 2 channels * 2 bytes / 50.
        byte[] block = new byte[SAMPLE_RATE * CHANNELS * 2 / 50];
        AudioRecord record = new AudioRecord.Builder()
                .setAudioFormat(format)
                .setBufferSizeInBytes(block.length * 4)
                .setAudioPlaybackCaptureConfig(config)
                .build();
        try {
            record.startRecording();
            while (recording) {
                int read = record.read(block, 0, block.length);
                if (read <= 0) {
                    continue;
                }
                byte[] pcm = Arrays.copyOf(block, read);
                for (Listener listener : listeners) {
                    listener.onAudio(pcm, SAMPLE_RATE, CHANNELS, 16, false);
                }
            }
        } finally {
            record.release();
        }
    }

    private synchronized void stopRecording() {
        recording = false;
        recorder = null;
    }

    public synchronized void close() {
        listeners.clear();
        stopRecording();
    }
}
