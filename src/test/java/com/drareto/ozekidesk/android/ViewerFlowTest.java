/*
 * Runs the host service and viewer activity in one Robolectric process against local stub relay
 * and rendezvous servers, and checks what a viewer sees when it dials its own host. Setup runs in
 * a fixed order. The servers start first, and their addresses are saved before the activity and
 * service are built. A blue 80x60 bitmap is then published as the host's screen, and the test
 * waits for the host's waiting text. Tests connect through the viewer's buttons or through a
 * RemoteClient with a recording listener, and every wait goes through waitFor.
 */
package com.drareto.ozekidesk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.drareto.ozekidesk.stubs.StubServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

@RunWith(RobolectricTestRunner.class)
public class ViewerFlowTest {
    private StubServers servers;
    private ServiceController<HostService> host;
    private MainActivity viewer;
    private DeskSettings settings;

    @Before
    public void startHostAndViewer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick free ports; relayPort and rendezvousPort report the ones it
        // chose.
        servers = new StubServers(0, 0, "src/main/assets/ozekidesk-server.p12");
        DeskSettings.saveServerAddresses(context, "127.0.0.1", servers.relayPort(),
                "127.0.0.1", servers.rendezvousPort());
        settings = DeskSettings.load(context);
        viewer = Robolectric.buildActivity(MainActivity.class).setup().get();
        host = Robolectric.buildService(HostService.class).create().startCommand(0, 1);
        Bitmap screen = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        screen.eraseColor(Color.BLUE);
        HostService.capture.publish(screen);
        // Tests start only after the window shows the host's waiting text, up to waitFor's 60 s
        // limit.
        waitFor(() -> ConsoleRunner.find(viewer.getWindow().getDecorView(), "Waiting for viewers") != null);
    }

    @After
    public void stop() {
        viewer.finish();
        host.destroy();
        servers.close();
    }

    /**
     * Clicks Control, fills in this process's own host ID and the given password, and presses
     * Connect. It returns at once, so callers must wait for the outcome themselves.
     */
    private void connect(String password) {
        ConsoleRunner.find(viewer.getWindow().getDecorView(), "Control").performClick();
        ((EditText) ConsoleRunner.find(viewer.getWindow().getDecorView(), "Remote ID")).setText(settings.id);
        ((EditText) ConsoleRunner.find(viewer.getWindow().getDecorView(), "Remote password")).setText(password);
        ConsoleRunner.find(viewer.getWindow().getDecorView(), "Connect").performClick();
    }

    @Test
    public void viewerShowsHostScreenAndRemembersHost() {
        connect(settings.password);
        RemoteSurfaceView surface = surface(viewer.getWindow().getDecorView());
        waitFor(() -> surface.getFrame() != null);
        // (40, 30) is the centre of the 80x60 screen, which was erased to blue 255. The threshold
        // of 200 still accepts blue values somewhat below the 255 that was drawn.
        assertTrue(Color.blue(surface.getFrame().getPixel(40, 30)) > 200);
        // That the host is remembered is checked only by its formatted ID appearing somewhere in
        // the window.
        assertNotNull(ConsoleRunner.find(viewer.getWindow().getDecorView(), DeskSettings.formatRemoteId(settings.id)));
    }

    @Test
    public void wrongPasswordShowsRefusal() {
        connect("not-the-password");
        waitFor(() -> ConsoleRunner.find(viewer.getWindow().getDecorView(), "Invalid password") != null);
    }

    /** A second connect while the first session runs must not be torn down by the first's reader. */
    @Test
    public void reconnectKeepsTheNewSession() throws Exception {
        // A concurrent list, so it stays consistent if the listener adds from another thread while
        // the test reads it.
        List<String> events = new CopyOnWriteArrayList<>();
        RemoteClient client = new RemoteClient(viewer, settings, recorder(events));
        client.connect(settings.id, settings.password, false, false);
        waitFor(() -> events.size() == 1);
        client.connect(settings.id, settings.password, false, false);
        waitFor(() -> events.size() == 2);
        // Gives the first session's reader 1.5 s to finish, so any teardown it does on the shared
        // client happens before the checks.
        Thread.sleep(1500);
        assertTrue(client.isConnected());
        assertTrue(events.toString(), events.get(1).startsWith("connected"));
        client.disconnect();
    }

    /** A fake host on the relay ends the session with frame 14: the viewer reports it. */
    @Test(timeout = 60000)
    public void hostSessionEndReachesTheListener() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        TlsSupport.Connection relay = TlsSupport.connectClient("127.0.0.1", servers.relayPort(), 5000, 30000);
        FrameStream control = new FrameStream(relay.input, relay.output);
        // The stub relay queues a hello whose Role is 0 or missing as a host slot under its Id.
        control.writeJson(1, Protocol.helloHost("555000111"));
        // Gives the relay's handler thread time to queue the slot. A viewer that arrived first
        // would get a type 18 error saying that no relay slot is free.
        Thread.sleep(300);
        RemoteClient client = new RemoteClient(viewer, settings, recorder(events));
        client.connect("555000111", "pw", false, false);
        assertEquals(1, control.read().type);
        // After the type 1 pairing frame, the raw relay streams carry a nested TLS session, and
        // the fake host takes the server side of it.
        TlsServerStream tls = TlsSupport.acceptServer(relay.input, relay.output, viewer);
        FrameStream frames = new FrameStream(tls.getInputStream(), tls.getOutputStream());
        assertEquals(2, frames.read().type);
        frames.writeJson(3, new JSONObject().put("Ok", true).put("Width", 80).put("Height", 60));
        waitFor(() -> events.size() == 1);
        // A type 14 frame with an empty payload ends the session from the host's side. The client
        // must report this as its second event and drop the connection.
        frames.write(14, new byte[0]);
        waitFor(() -> events.size() == 2);
        assertEquals("failed The remote host ended the session.", events.get(1));
        assertFalse(client.isConnected());
        relay.close();
    }

    /** Records "connected <transport>" and "failed <reason>" for the client's sessions. */
    static RemoteClient.Listener recorder(Collection<String> events) {
        return new RemoteClient.Listener() {
            @Override public void onStatus(String status) {}
            @Override public void onLog(String line) {}
            @Override public void onConnected(RemoteClient.Handshake handshake) {
                events.add("connected " + handshake.transport);
            }
            @Override public void onDisconnected(String reason) { events.add("failed " + reason); }
            @Override public void onError(String message) {}
            @Override public void onFrame(byte[] jpegBytes, int width, int height) {}
            @Override public void onVideoFrame(VideoPacket frame) {}
            @Override public void onCodecChanged(int codec, String reason) {}
            @Override public void onAudio(byte[] pcm16, int sampleRate, int channels, int bits, boolean floatSamples) {}
            @Override public void onClipboard(String text) {}
            @Override public void onLatency(long milliseconds) {}
        };
    }

    /**
     * Polls every 50 ms for up to 60 s and fails with "timed out" after that. Each round idles
     * Robolectric's main looper so work posted to the main thread runs; otherwise UI-driven
     * conditions could never become true. An interrupt is turned into a test failure.
     */
    private static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Depth-first search of the view tree that returns the first RemoteSurfaceView found, or null
     * if there is none.
     */
    private static RemoteSurfaceView surface(View view) {
        if (view instanceof RemoteSurfaceView) return (RemoteSurfaceView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RemoteSurfaceView found = surface(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
