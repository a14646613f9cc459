/*
 * Foreground service that keeps screen sharing alive: it takes the screen capture permission
 * result from MainActivity, starts the CaptureEngine and runs a HostEngine until it is stopped.
 * The Activity shows the engine's status and log through the static listener.
 */
package com.drareto.ozekidesk.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HostService extends Service {
    public static final String EXTRA_RESULT_CODE = "resultCode";
    public static final String EXTRA_DATA = "data";
    private static final String CHANNEL = "sharing";

    /** Receives the running engine's status and log lines; set by MainActivity. */
    static volatile HostEngine.Listener listener;
    static volatile HostEngine engine;
    static volatile CaptureEngine capture;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager notifications = getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(CHANNEL,
                getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(getString(R.string.notification_channel_description));
        notifications.createNotificationChannel(channel);
        startForeground(1, new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Sharing the screen")
                .setOngoing(true)
                .build());
        if (engine == null) {
            capture = new CaptureEngine(this);
            Intent data = intent == null ? null : intent.getParcelableExtra(EXTRA_DATA, Intent.class);
            try {
                if (data != null) {
                    capture.start(intent.getIntExtra(EXTRA_RESULT_CODE, 0), data);
                }
            } catch (Exception e) {
                log("Screen capture could not start: " + e.getMessage());
            }
            engine = new HostEngine(this, DeskSettings.load(this), capture, new HostEngine.Listener() {
                @Override
                public void onStatus(String status) {
                    HostEngine.Listener current = listener;
                    if (current != null) current.onStatus(status);
                }

                @Override
                public void onLog(String line) {
                    log(line);
                }

                @Override
                public void onReady() {
                    HostEngine.Listener current = listener;
                    if (current != null) current.onReady();
                }
            });
            engine.start();
        }
        return START_NOT_STICKY;
    }

    private static void log(String line) {
        HostEngine.Listener current = listener;
        if (current != null) current.onLog(line);
    }

    @Override
    public void onDestroy() {
        HostEngine running = engine;
        engine = null;
        if (running != null) new Thread(running::stop, "DraretoDeskStop").start();
        if (capture != null) capture.stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
