/*
 * Checks that RemoteAudioPlayer opens its AudioTrack with packed 24-bit encoding for 24-bit
 * integer samples, by reading the format Robolectric's AudioTrack shadow reports on the first
 * write.
 */
package com.drareto.ozekidesk.android;

import static org.junit.Assert.assertEquals;

import android.media.AudioFormat;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class RemoteAudioPlayerTest {
    /** 24-bit integer PCM from a host plays as packed 24-bit, not as 16-bit samples. */
    @Test
    public void integerSamplesKeepTheirBitDepth() throws Exception {
        CompletableFuture<Integer> encoding = new CompletableFuture<>();
        // The future takes the encoding of the first data written to any track; later writes leave
        // it unchanged.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> encoding.complete(format.getEncoding()));
        try (RemoteAudioPlayer player = new RemoteAudioPlayer()) {
            // 600 bytes of silence is 100 frames at 2 channels times 3 bytes, played at 48000 Hz.
            player.play(new byte[600], 48000, 2, 24, false);
            // The timeout makes the test fail instead of hang if no data is ever written.
            assertEquals(AudioFormat.ENCODING_PCM_24BIT_PACKED, (int) encoding.get(10, TimeUnit.SECONDS));
        }
    }
}
