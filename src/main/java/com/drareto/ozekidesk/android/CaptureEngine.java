/*
 * Captures the screen for the host: a MediaProjection mirrors the display into a VirtualDisplay
 * that renders into an ImageReader, and each new image is copied into the latest Bitmap, which
 * every HostSession encodes. Width, height and dpi come from the display metrics.
 */
package com.drareto.ozekidesk.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;

public final class CaptureEngine {
    private final Context context;
    private final int width;
    private final int height;
    private final int densityDpi;
    private MediaProjection projection;
    private VirtualDisplay display;
    private ImageReader reader;
    private HandlerThread thread;
    private volatile Bitmap latest;

    public CaptureEngine(Context context) {
        this.context = context.getApplicationContext();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        densityDpi = metrics.densityDpi;
    }

    /** Starts mirroring with the result of the screen capture permission request. */
    public synchronized void start(int resultCode, Intent data) {
        MediaProjectionManager manager = (MediaProjectionManager)
                context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        projection = manager.getMediaProjection(resultCode, data);
        if (projection == null) {
            throw new IllegalStateException("Screen capture permission was not granted.");
        }
        thread = new HandlerThread("DraretoDeskCapture");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        // Android 14 requires the callback before the virtual display is created.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                stop();
            }
        }, handler);
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(this::onImageAvailable, handler);
        display = projection.createVirtualDisplay("DraretoDeskCapture", width, height, densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, handler);
    }

    private void onImageAvailable(ImageReader imageReader) {
        try (Image image = imageReader.acquireLatestImage()) {
            if (image == null) {
                return;
            }
            // Rows may be padded, so the bitmap is as wide as the row stride and cropped after.
            Image.Plane plane = image.getPlanes()[0];
            int rowPixels = plane.getRowStride() / plane.getPixelStride();
            Bitmap padded = Bitmap.createBitmap(rowPixels, image.getHeight(), Bitmap.Config.ARGB_8888);
            padded.copyPixelsFromBuffer(plane.getBuffer());
            publish(rowPixels == image.getWidth() ? padded
                    : Bitmap.createBitmap(padded, 0, 0, image.getWidth(), image.getHeight()));
        }
    }

    /** Makes a frame the latest screen image. */
    void publish(Bitmap frame) {
        latest = frame;
    }

    /** The most recent screen image, or null before the first one. */
    public Bitmap latestFrame() {
        return latest;
    }

    public synchronized void stop() {
        if (display != null) {
            display.release();
            display = null;
        }
        if (reader != null) {
            reader.close();
            reader = null;
        }
        MediaProjection current = projection;
        projection = null;
        if (current != null) {
            current.stop();
        }
        if (thread != null) {
            thread.quitSafely();
            thread = null;
        }
    }

    /** The projection that AudioHub captures playback from; null when not capturing. */
    public synchronized MediaProjection getProjection() {
        return projection;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getDensityDpi() {
        return densityDpi;
    }

    /** Emulators have no reachable LAN address, so the host advertises none. */
    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Android SDK built for")
                || "goldfish".equals(Build.HARDWARE)
                || "ranchu".equals(Build.HARDWARE);
    }
}
