/*
 * Bundles the application context with an AudioHub and a ClipboardHub built from the given context
 * and CaptureEngine, and close shuts down the audio first, then the clipboard.
 */
package com.drareto.ozekidesk.android;

import android.content.Context;

public final class HostServices {
    public final Context context;
    public final AudioHub audio;
    public final ClipboardHub clipboard;

    public HostServices(Context context, CaptureEngine capture) {
        this.context = context.getApplicationContext();
        this.audio = new AudioHub(context, capture);
        this.clipboard = new ClipboardHub(context);
    }

    public void close() {
        audio.close();
        clipboard.close();
    }
}
