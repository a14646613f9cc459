package com.drareto.ozekidesk.android;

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

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ViewerFlowTest {
    private StubServers servers;
    private ServiceController<HostService> host;
    private MainActivity viewer;
    private DeskSettings settings;

    @Before
    public void startHostAndViewer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        servers = new StubServers(0, 0, "src/main/assets/ozekidesk-server.p12");
        DeskSettings.saveServerAddresses(context, "127.0.0.1", servers.relayPort(),
                "127.0.0.1", servers.rendezvousPort());
        settings = DeskSettings.load(context);
        viewer = Robolectric.buildActivity(MainActivity.class).setup().get();
        host = Robolectric.buildService(HostService.class).create().startCommand(0, 1);
        Bitmap screen = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        screen.eraseColor(Color.BLUE);
        HostService.capture.publish(screen);
        waitFor(() -> ConsoleRunner.find(viewer.getWindow().getDecorView(), "Waiting for viewers") != null);
    }

    @After
    public void stop() {
        viewer.finish();
        host.destroy();
        servers.close();
    }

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
        assertTrue(Color.blue(surface.getFrame().getPixel(40, 30)) > 200);
        assertNotNull(ConsoleRunner.find(viewer.getWindow().getDecorView(), DeskSettings.formatRemoteId(settings.id)));
    }

    @Test
    public void wrongPasswordShowsRefusal() {
        connect("not-the-password");
        waitFor(() -> ConsoleRunner.find(viewer.getWindow().getDecorView(), "Invalid password") != null);
    }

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
