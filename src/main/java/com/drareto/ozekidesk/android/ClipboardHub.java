/*
 * Reads and writes the host's clipboard text and tells a listener when the local clipboard
 * changes. Text that was just set from the viewer is not reported back.
 */
package com.drareto.ozekidesk.android;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

public final class ClipboardHub {
    private final ClipboardManager clipboard;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<Consumer<String>> listeners = new CopyOnWriteArraySet<>();
    private final ClipboardManager.OnPrimaryClipChangedListener changed = this::onChanged;
    private volatile String lastRemote;

    public ClipboardHub(Context context) {
        clipboard = (ClipboardManager) context.getApplicationContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        main.post(() -> clipboard.addPrimaryClipChangedListener(changed));
    }

    public String get() {
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
            return "";
        }
        return clip.getItemAt(0).getText().toString();
    }

    /** Sets text that came from a viewer. */
    public void set(String text) {
        lastRemote = text;
        main.post(() -> clipboard.setPrimaryClip(ClipData.newPlainText("Drareto Desk", text)));
    }

    public void addListener(Consumer<String> listener) {
        listeners.add(listener);
    }

    public void removeListener(Consumer<String> listener) {
        listeners.remove(listener);
    }

    private void onChanged() {
        String text = get();
        if (text.isEmpty() || text.equals(lastRemote)) {
            return;
        }
        for (Consumer<String> listener : listeners) {
            listener.accept(text);
        }
    }

    public void close() {
        listeners.clear();
        main.post(() -> clipboard.removePrimaryClipChangedListener(changed));
    }
}
