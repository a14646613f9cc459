/*
 * The app's start: four tabs built in code. Share runs this phone as a host through HostService,
 * Control connects to a host with RemoteClient and shows its screen, Logs lists what both sides
 * report, and About names the app.
 */
package com.drareto.ozekidesk.android;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class MainActivity extends Activity implements RemoteClient.Listener, HostEngine.Listener {
    private static final int REQUEST_CAPTURE = 1;

    private DeskSettings settings;
    private FrameLayout content;
    private View sharePage;
    private View controlPage;
    private View logsPage;
    private View aboutPage;
    private TextView hostStatus;
    private EditText newPassword;
    private TextView passwordView;
    private EditText remoteId;
    private EditText remotePassword;
    private EditText textToSend;
    private TextView viewerStatus;
    private LinearLayout rememberedHosts;
    private RemoteSurfaceView surface;
    private TextView logView;
    private RemoteClient client;
    private RemoteAudioPlayer audio;
    private volatile int remoteWidth;
    private volatile int remoteHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = DeskSettings.load(this);
        HostService.listener = this;
        LinearLayout root = vertical();
        LinearLayout tabs = new LinearLayout(this);
        content = new FrameLayout(this);
        root.addView(tabs);
        root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1f));
        sharePage = buildSharePage();
        controlPage = buildControlPage();
        logView = new TextView(this);
        ScrollView logs = new ScrollView(this);
        logs.addView(logView);
        logsPage = logs;
        TextView about = new TextView(this);
        about.setText(getString(R.string.app_name) + " 1.6.0\nRemote desktop: share this screen"
                + " or control another device.");
        aboutPage = about;
        addTab(tabs, "Share", R.drawable.ic_tab_share, sharePage);
        addTab(tabs, "Control", R.drawable.ic_tab_control, controlPage);
        addTab(tabs, "Logs", R.drawable.ic_tab_logs, logsPage);
        addTab(tabs, "About", R.drawable.ic_tab_about, aboutPage);
        show(sharePage);
        setContentView(root);
    }

    private LinearLayout vertical() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private void addTab(LinearLayout tabs, String label, int icon, View page) {
        Button tab = new Button(this);
        tab.setText(label);
        tab.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
        tab.setOnClickListener(v -> show(page));
        tabs.addView(tab, new LinearLayout.LayoutParams(0, -2, 1f));
        content.addView(page);
    }

    private void show(View page) {
        for (int i = 0; i < content.getChildCount(); i++) {
            content.getChildAt(i).setVisibility(content.getChildAt(i) == page ? View.VISIBLE : View.GONE);
        }
    }

    private Button button(LinearLayout parent, String label, View.OnClickListener action) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(action);
        parent.addView(button);
        return button;
    }

    private EditText field(LinearLayout parent, String hint, boolean password) {
        EditText field = new EditText(this);
        field.setHint(hint);
        if (password) {
            field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        parent.addView(field);
        return field;
    }

    private View buildSharePage() {
        LinearLayout page = vertical();
        TextView id = new TextView(this);
        id.setText("ID: " + DeskSettings.formatRemoteId(settings.id) + "  (" + settings.displayName + ")");
        page.addView(id);
        passwordView = new TextView(this);
        passwordView.setText("Password: " + settings.password);
        page.addView(passwordView);
        newPassword = field(page, "New password", false);
        button(page, "Change password", v -> changePassword());
        button(page, "Start sharing", v -> startActivityForResult(
                getSystemService(MediaProjectionManager.class).createScreenCaptureIntent(),
                REQUEST_CAPTURE));
        button(page, "Stop sharing", v -> {
            stopService(new Intent(this, HostService.class));
            hostStatus.setText("Stopped");
        });
        hostStatus = new TextView(this);
        hostStatus.setText(HostService.engine == null ? "Not sharing" : "Sharing");
        page.addView(hostStatus);
        if (!InputController.isAvailable()) {
            button(page, "Allow remote control", v -> startActivity(
                    new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS)));
        }
        return page;
    }

    private void changePassword() {
        String value = newPassword.getText().toString().trim();
        if (!DeskSettings.isValidPassword(value)) {
            hostStatus.setText("The password needs " + DeskSettings.MIN_PASSWORD_LENGTH + " to "
                    + DeskSettings.MAX_PASSWORD_LENGTH + " characters.");
            return;
        }
        DeskSettings.savePassword(this, value);
        settings.password = value;
        HostEngine engine = HostService.engine;
        if (engine != null) engine.updatePassword(value);
        passwordView.setText("Password: " + value);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE) return;
        if (resultCode != RESULT_OK) {
            hostStatus.setText("Screen capture was not allowed.");
            return;
        }
        DeskSettings.setSharingWanted(this, true);
        hostStatus.setText("Starting");
        startForegroundService(new Intent(this, HostService.class)
                .putExtra(HostService.EXTRA_RESULT_CODE, resultCode)
                .putExtra(HostService.EXTRA_DATA, data));
    }

    private View buildControlPage() {
        LinearLayout page = vertical();
        remoteId = field(page, "Remote ID", false);
        remotePassword = field(page, "Remote password", true);
        button(page, "Connect", v -> connect());
        button(page, "Disconnect", v -> {
            if (client != null) client.disconnect();
        });
        button(page, "Forget host", v -> {
            RemoteIdStore.remove(this, remoteId.getText().toString());
            refreshRememberedHosts();
        });
        viewerStatus = new TextView(this);
        page.addView(viewerStatus);
        rememberedHosts = vertical();
        page.addView(rememberedHosts);
        refreshRememberedHosts();
        textToSend = field(page, "Text to send", false);
        button(page, "Send text", v -> {
            if (client != null) client.sendText(textToSend.getText().toString());
        });
        button(page, "Send clipboard", v -> {
            ClipData clip = getSystemService(ClipboardManager.class).getPrimaryClip();
            if (client != null && clip != null && clip.getItemCount() > 0) {
                client.sendClipboard(String.valueOf(clip.getItemAt(0).getText()));
            }
        });
        surface = new RemoteSurfaceView(this);
        LinearLayout view = new LinearLayout(this);
        button(view, "Mouse mode", v -> {
            surface.setMouseMode(!surface.isMouseMode());
            ((Button) v).setText(surface.isMouseMode() ? "Touch mode" : "Mouse mode");
        });
        button(view, "Zoom in", v -> surface.zoomIn());
        button(view, "Zoom out", v -> surface.zoomOut());
        page.addView(view);
        // Touches arrive normalized to the frame and go out in the host's screen pixels.
        surface.setInputListener((kind, x, y, button, data) -> {
            if (client != null) client.sendMouse(kind, x * remoteWidth, y * remoteHeight, button, data);
        });
        page.addView(surface, new LinearLayout.LayoutParams(-1, 0, 1f));
        return page;
    }

    private void refreshRememberedHosts() {
        rememberedHosts.removeAllViews();
        for (RemoteIdEntry entry : RemoteIdStore.load(this)) {
            button(rememberedHosts, entry.displayId(), v -> {
                remoteId.setText(entry.id);
                remotePassword.setText(entry.password);
            });
        }
    }

    private void connect() {
        if (client != null) client.close();
        RemoteIdEntry entry = RemoteIdStore.find(this, remoteId.getText().toString());
        RemoteConnectionSettings connection = entry == null ? new RemoteConnectionSettings() : entry.settings;
        client = new RemoteClient(this, DeskSettings.load(this), this);
        client.setTransportPlan(connection.transportOrder, connection.transportsEnabled);
        client.setEnabledCodecs(connection.codecAv1, connection.codecVp9, connection.codecVp8,
                connection.codecH264);
        client.connect(remoteId.getText().toString().replaceAll("\\D", ""),
                remotePassword.getText().toString(), true, true);
    }

    private void ui(Runnable action) {
        runOnUiThread(action);
    }

    @Override
    public void onStatus(String status) {
        ui(() -> {
            if (HostService.listener == this && HostService.engine != null && !status.isEmpty()) {
                hostStatus.setText(status);
            }
        });
    }

    @Override
    public void onReady() {
        ui(() -> hostStatus.setText("Ready: " + DeskSettings.formatRemoteId(settings.id)));
    }

    @Override
    public void onLog(String line) {
        ui(() -> logView.append(line + "\n"));
    }

    @Override
    public void onConnected(RemoteClient.Handshake handshake) {
        remoteWidth = handshake.width;
        remoteHeight = handshake.height;
        String id = remoteId.getText().toString();
        String password = remotePassword.getText().toString();
        ui(() -> {
            RemoteIdStore.touch(this, id, password);
            refreshRememberedHosts();
            viewerStatus.setText("Connected to " + handshake.hostName + " (" + handshake.transport + ")");
        });
        client.sendConfig(0, settings.imageQuality, settings.maxFrameWidth, settings.framesPerSecond,
                surface.getWidth(), surface.getHeight(), true, true);
    }

    @Override
    public void onDisconnected(String reason) {
        ui(() -> viewerStatus.setText("Disconnected: " + reason));
    }

    @Override
    public void onError(String message) {
        ui(() -> viewerStatus.setText(message));
    }

    @Override
    public void onFrame(byte[] jpegBytes, int width, int height) {
        Bitmap frame = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length);
        if (frame != null) ui(() -> surface.setFrame(frame));
    }

    @Override
    public void onVideoFrame(VideoPacket frame) {
        // This viewer draws JPEG frames only.
        client.fallbackToJpeg("this viewer shows JPEG frames");
    }

    @Override
    public void onCodecChanged(int codec, String reason) {
    }

    @Override
    public void onAudio(byte[] pcm16, int sampleRate, int channels, int bits, boolean floatSamples) {
        if (audio == null) audio = new RemoteAudioPlayer();
        audio.play(pcm16, sampleRate, channels, bits, floatSamples);
    }

    @Override
    public void onClipboard(String text) {
        ui(() -> getSystemService(ClipboardManager.class)
                .setPrimaryClip(ClipData.newPlainText("Remote", text)));
    }

    @Override
    public void onLatency(long milliseconds) {
        ui(() -> viewerStatus.setText("Connected, latency " + milliseconds + " ms"));
    }

    @Override
    protected void onDestroy() {
        if (client != null) client.close();
        if (audio != null) audio.close();
        if (HostService.listener == this) HostService.listener = null;
        super.onDestroy();
    }
}
