/*
 * Runs a real HostEngine that listens only on a free direct port and streams a 64x48 red frame
 * from a CaptureEngine. Each test connects as a viewer over TLS through login, which retries until
 * the engine accepts, sends the password as a type 2 frame and returns the type 3 reply. After
 * that, tests write JSON frames and use next, which skips frames until one of the requested type
 * arrives, to check screen frames, pings, input, the clipboard and file listings. stopHost closes
 * the viewer connection and then stops the engine.
 */
package com.drareto.ozekidesk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.accessibility.AccessibilityNodeInfo;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAccessibilityService;

import java.io.File;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HostSessionTest {
    private Context context;
    private HostEngine engine;
    /**
     * Set by login and closed after each test.
     */
    private TlsSupport.Connection connection;
    private FrameStream viewer;
    private int port;

    @Before
    public void startHost() throws Exception {
        context = RuntimeEnvironment.getApplication();
        DeskSettings settings = DeskSettings.load(context);
        settings.password = "secret123";
        // With the relay, rendezvous, UDP hole punch and WebRTC all off, the direct TLS port is
        // the only way in.
        settings.registerWithRelay = false;
        settings.registerWithRendezvous = false;
        settings.enableUdpHolePunch = false;
        settings.enableWebRtc = false;
        // Binding port 0 and closing the socket again yields a port number for the engine to
        // listen on.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        settings.directPort = port;
        CaptureEngine capture = new CaptureEngine(context);
        Bitmap screen = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        screen.eraseColor(Color.RED);
        // The frame is published before start, so a screen frame is already there for the first
        // viewer.
        capture.publish(screen);
        engine = new HostEngine(context, settings, capture, new HostEngine.Listener() {
            @Override public void onStatus(String status) {}
            @Override public void onLog(String line) {}
        });
        engine.start();
    }

    @After
    public void stopHost() {
        // The connection is still null if login never connected.
        if (connection != null) connection.close();
        engine.stop();
    }

    private JSONObject login(String password) throws Exception {
        // Retries about 52 times, 100 ms apart, since the engine may not be listening yet right
        // after start. After the last try it rethrows the connect error.
        for (int attempt = 0; connection == null; attempt++) {
            try {
                connection = TlsSupport.connectClient("127.0.0.1", port, 2000, 15000);
            } catch (java.io.IOException e) {
                if (attempt > 50) throw e;
                Thread.sleep(100);
            }
        }
        viewer = new FrameStream(connection.input, connection.output);
        // The host must answer the login with a type 3 frame before anything else, or the
        // assertion below fails.
        viewer.writeJson(2, new JSONObject().put("Password", password).put("ClientName", "test"));
        FrameStream.Frame response = viewer.read();
        assertEquals(3, response.type);
        return response.json();
    }

    private FrameStream.Frame next(int type) throws Exception {
        // Discards frames of other types, such as streamed screen frames, and blocks until the
        // wanted type arrives.
        for (FrameStream.Frame frame = viewer.read(); ; frame = viewer.read()) {
            if (frame.type == type) return frame;
        }
    }

    @Test
    public void loginStreamsCapturedScreenAsJpeg() throws Exception {
        JSONObject response = login("secret123");
        assertTrue(response.getBoolean("Ok"));
        // The type 4 payload begins with the width and height as big-endian ints, 64 and 48 here.
        byte[] payload = next(4).payload;
        ByteBuffer header = ByteBuffer.wrap(payload);
        assertEquals(64, header.getInt());
        assertEquals(48, header.getInt());
        // The JPEG data starts at byte 20 of the payload; bytes 8 to 19 are not checked.
        Bitmap image = BitmapFactory.decodeByteArray(payload, 20, payload.length - 20);
        assertEquals(64, image.getWidth());
        int pixel = image.getPixel(10, 10);
        // JPEG is lossy, so the pixel is checked against thresholds rather than an exact red.
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        JSONObject response = login("wrong-password");
        assertFalse(response.getBoolean("Ok"));
        assertEquals("Invalid password.", response.getString("Error"));
        // A refused login must not leave a session open.
        assertEquals(0, engine.getSessionCount());
    }

    @Test
    public void pingIsAnswered() throws Exception {
        login("secret123");
        // The host echoes the ping's Ticks in its type 16 reply.
        viewer.writeJson(15, new JSONObject().put("Ticks", 4242));
        assertEquals(4242, next(16).json().getLong("Ticks"));
    }

    @Test
    public void clickAndTextReachAccessibilityService() throws Exception {
        // The accessibility service is connected before login, so the host has somewhere to send
        // the viewer's input.
        InputController.Service service = Robolectric.setupService(InputController.Service.class);
        service.onServiceConnected();
        ShadowAccessibilityService shadow = Shadows.shadowOf(service);
        // A root with one editable, focused child gives the typed text a target node.
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo field = AccessibilityNodeInfo.obtain();
        field.setEditable(true);
        field.setFocused(true);
        Shadows.shadowOf(root).addChild(field);
        shadow.setRootInActiveWindow(root);
        final CharSequence[] typed = new CharSequence[1];
        // Records the text that the host's set-text action carries.
        Shadows.shadowOf(field).setOnPerformActionListener((action, arguments) -> {
            typed[0] = arguments.getCharSequence(
                    AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE);
            return true;
        });
        login("secret123");
        RemoteClientInput.click(viewer, 20, 30);
        // The char 'H' widens to the int 72 when put into the JSON object.
        viewer.writeJson(6, new JSONObject().put("VirtualKey", 'H').put("Down", true).put("Modifiers", 4));
        // The test waits for this ping's reply, relying on the host to handle the mouse and key
        // frames sent before it first.
        viewer.writeJson(15, new JSONObject().put("Ticks", 1));
        next(16);
        // The press and the release (mouse types 1 and 2) together become one dispatched gesture.
        assertEquals(1, shadow.getGesturesDispatched().size());
        assertEquals("H", String.valueOf(typed[0]));
    }

    @Test
    public void clipboardTravelsBothWays() throws Exception {
        login("secret123");
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        viewer.writeJson(7, new JSONObject().put("Text", "from viewer"));
        // Polls up to 100 times, 20 ms apart (about 2 s), and idles the main looper each time so
        // work posted to it can run.
        for (int i = 0; i < 100 && clipboard.getPrimaryClip() == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("from viewer", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Changing the clipboard on the host side must send a type 7 frame to the viewer.
        clipboard.setPrimaryClip(ClipData.newPlainText("local", "from host"));
        assertEquals("from host", next(7).json().getString("Text"));
    }

    @Test
    public void fileListingComesFromFileTransferServer() throws Exception {
        File dir = new File(context.getExternalFilesDir(null), "listing");
        assertTrue(dir.mkdirs() || dir.isDirectory());
        // Registers an external storage dir with Robolectric's environment shadow.
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("storage");
        new File(dir, "note.txt").createNewFile();
        login("secret123");
        // A type 9 request with Action 0 asks for the directory listing, and the reply arrives as
        // type 10.
        viewer.writeJson(9, new JSONObject().put("Action", 0).put("TransferId", 7)
                .put("Path", dir.getAbsolutePath()));
        JSONObject listing = next(10).json();
        // On failure, the message shows the whole listing.
        assertTrue(listing.toString(), listing.getBoolean("Ok"));
        assertTrue(listing.toString().contains("note.txt"));
    }

    /** Sends a left click as RemoteClient.sendMouse does. */
    private static final class RemoteClientInput {
        /**
         * Sends mouse type 1 and then type 2 at the same point, with Button 1 and no wheel
         * movement.
         */
        static void click(FrameStream viewer, double x, double y) throws Exception {
            for (int type : Arrays.asList(1, 2)) {
                viewer.writeJson(5, new JSONObject().put("Type", type).put("X", x).put("Y", y)
                        .put("Button", 1).put("WheelDelta", 0));
            }
        }
    }
}
