/*
 * Starts the stub relay and rendezvous servers on free ports, saves their addresses in
 * DeskSettings and starts a HostEngine with WebRTC off and one viewer allowed. Setup waits until
 * the host reports "Waiting for viewers". Each connection test builds a RemoteClient with just one
 * transport enabled and reads its outcome from a queue filled by ViewerFlowTest.recorder. Other
 * tests call RendezvousClient.query and UdpPunchClient.probe directly. Teardown closes the client,
 * then the engine, then the servers.
 */
package com.drareto.ozekidesk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.drareto.ozekidesk.stubs.StubServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The relay and rendezvous servers of stubs/ as HostEngine and RemoteClient use them. */
@RunWith(RobolectricTestRunner.class)
public class StubServersTest {
    private Context context;
    private StubServers servers;
    private DeskSettings hostSettings;
    private HostEngine engine;
    private RemoteClient client;
    /**
     * Holds the outcome strings the viewer reports, such as "connected Relay" or a text starting
     * with "failed ".
     */
    private final LinkedBlockingQueue<String> outcomes = new LinkedBlockingQueue<>();

    @Before
    public void startServersAndHost() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets each server pick a free port, which relayPort and rendezvousPort then
        // report.
        servers = new StubServers(0, 0, "src/main/assets/ozekidesk-server.p12");
        // The addresses are saved before the host's settings are loaded, so the host registers
        // with these servers.
        DeskSettings.saveServerAddresses(context, "127.0.0.1", servers.relayPort(),
                "127.0.0.1", servers.rendezvousPort());
        hostSettings = DeskSettings.load(context);
        hostSettings.enableWebRtc = false;
        hostSettings.maxViewers = 1;
        // Binding port 0 and closing the socket again yields a port number for the host's direct
        // listener.
        try (ServerSocket free = new ServerSocket(0)) {
            hostSettings.directPort = free.getLocalPort();
        }
        CaptureEngine capture = new CaptureEngine(context);
        capture.publish(Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        CountDownLatch ready = new CountDownLatch(1);
        engine = new HostEngine(context, hostSettings, capture, new HostEngine.Listener() {
            @Override public void onStatus(String status) {
                // The host counts as ready only when this exact status arrives; the latch is
                // released the first time it does.
                if (status.equals("Waiting for viewers")) ready.countDown();
            }
            @Override public void onLog(String line) {}
        });
        engine.start();
        // Setup fails if the host has not reached that status within 30 s.
        assertTrue("host registered", ready.await(30, TimeUnit.SECONDS));
    }

    @After
    public void stop() {
        // The client is null in tests that never connect.
        if (client != null) client.close();
        engine.stop();
        servers.close();
    }

    /** Connects with only the given transport (0 LAN, 1 UDP, 2 WebRTC, 3 relay) enabled. */
    private String connectOnly(int transport, String targetId) throws Exception {
        DeskSettings viewerSettings = DeskSettings.load(context);
        // The viewer would otherwise load the same stored id as the host, so it gets an id of its
        // own.
        viewerSettings.id = "555000111";
        client = new RemoteClient(context, viewerSettings, ViewerFlowTest.recorder(outcomes));
        // Exactly one transport is true, so a success names the transport under test.
        boolean[] enabled = new boolean[4];
        enabled[transport] = true;
        client.setTransportPlan(new int[] {0, 1, 2, 3}, enabled);
        client.connect(targetId, hostSettings.password, false, false);
        // Returns the first outcome, or fails after 60 s with none.
        String outcome = outcomes.poll(60, TimeUnit.SECONDS);
        assertNotNull("no outcome", outcome);
        return outcome;
    }

    @Test(timeout = 120000)
    public void relayPairsViewerWithHostSlot() throws Exception {
        assertEquals("connected Relay", connectOnly(3, hostSettings.id));
    }

    @Test(timeout = 120000)
    public void rendezvousGivesTheHostsUdpAddressForHolePunching() throws Exception {
        assertEquals("connected UDP hole punch", connectOnly(1, hostSettings.id));
    }

    @Test(timeout = 120000)
    public void rendezvousFindsRegisteredHostButNotAnUnknownOne() throws Exception {
        RendezvousClient.Response found =
                RendezvousClient.query(DeskSettings.load(context), hostSettings.id, "555000111", "");
        // The rendezvous answer carries the direct port the host registered.
        assertEquals(hostSettings.directPort, found.directPort);
        assertEquals(16, found.sessionId.length());
        try {
            // An id that was never registered must throw an IOException whose message starts with
            // "Host not found".
            RendezvousClient.query(DeskSettings.load(context), "123456789", "555000111", "");
            throw new AssertionError("an unknown host was found");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("Host not found"));
        }
        // The relay refuses a viewer for a host with no slot, and the viewer reports it.
        String outcome = connectOnly(3, "123456789");
        assertTrue(outcome, outcome.startsWith("failed "));
    }

    @Test(timeout = 60000)
    public void udpProbeReturnsTheSendersAddress() {
        // Try-with-resources closes the probe's socket after the checks.
        try (UdpPunchClient.ProbeResult probe =
                UdpPunchClient.probe(DeskSettings.load(context), UdpPunchClient.newToken())) {
            assertNotNull(probe);
            // On loopback there is no address translation, so the server sees the socket's own
            // port and 127.0.0.1.
            assertEquals(probe.socket.getLocalPort(), probe.observed.getPort());
            assertEquals("127.0.0.1", probe.observed.getAddress().getHostAddress());
        }
    }
}
