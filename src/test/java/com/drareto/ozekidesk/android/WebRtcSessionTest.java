/*
 * Connects a WebRtcViewerSession and a WebRtcHostSession directly in one process, with the test
 * itself passing the offer and answer between them. It checks that the data channel they open
 * carries FrameStream frames both ways, including a frame too large for one channel message.
 */
package com.drareto.ozekidesk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebRtcSessionTest {
    private WebRtcViewerSession viewer;
    private WebRtcHostSession host;

    /**
     * Both sessions are closed before the host session's static factory is shut down.
     */
    @After
    public void tearDown() {
        if (viewer != null) viewer.close();
        if (host != null) host.close();
        WebRtcHostSession.shutdownFactory();
    }

    /** Offer and answer with no STUN server (empty and null url) open a channel carrying frames both ways. */
    @Test(timeout = 90000)
    public void offerAnswerOpensADataChannelThatCarriesFrames() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        viewer = new WebRtcViewerSession(context, "");
        host = new WebRtcHostSession(context, null);

        String offer = viewer.createOffer();
        // Candidate lines inside the offer show that candidates were gathered into the SDP itself,
        // so the test needs no separate candidate exchange. The assertion message is the whole
        // offer.
        assertTrue(offer, offer.contains("a=candidate:") && offer.contains("webrtc-datachannel"));
        String answer = host.acceptOffer(offer);
        assertTrue(answer, answer.contains("a=candidate:") && answer.endsWith("\r\n"));
        viewer.applyAnswer(answer);

        DataChannelStream viewerChannel = viewer.waitForChannel(20000);
        DataChannelStream hostChannel = host.waitForDataChannel(20000);
        hostChannel.waitForOpen(20000);
        FrameStream viewerFrames =
                new FrameStream(viewerChannel.getInputStream(), viewerChannel.getOutputStream());
        FrameStream hostFrames =
                new FrameStream(hostChannel.getInputStream(), hostChannel.getOutputStream());

        viewerFrames.writeJson(2, new JSONObject().put("Password", "secret123"));
        FrameStream.Frame login = hostFrames.read();
        assertEquals(2, login.type);
        assertEquals("secret123", login.json().getString("Password"));

        // Larger than one 16 KiB message, so the frame is split and joined again in order.
        byte[] image = new byte[50_000];
        // 50,000 bytes exceeds three 16,384-byte messages, which hold 49,152 bytes, so the frame
        // needs at least four. The i*31 pattern gives the comparison varying bytes to check.
        for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 31);
        hostFrames.write(4, image);
        FrameStream.Frame frame = viewerFrames.read();
        assertEquals(4, frame.type);
        assertTrue(java.util.Arrays.equals(image, frame.payload));
    }
}
