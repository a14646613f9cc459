/*
 * Resolves a remote host's dial endpoints by opening a TLS connection to the configured rendezvous
 * server, sending one hello frame that names the target, and reading exactly one reply frame. A
 * reply of type 21 with Ok set is copied into a Response; type 18, any other type, a closed stream
 * or Ok false all end in an IOException. The connection lasts only for this call and is closed in
 * the finally block on success or failure, and any other exception reaches the caller wrapped as
 * an IOException.
 */
package com.drareto.ozekidesk.android;

import android.util.Log;

import java.io.IOException;

import org.json.JSONObject;

/** Queries the rendezvous server to resolve a remote host's dial endpoints by host id. */
public final class RendezvousClient {
    private static final String TAG = "DraretoDeskRendezvous";

    /**
     * Keys missing from the reply leave these fields as empty strings, 0 or false.
     */
    public static final class Response {
        public String targetId = "";
        public String hostName = "";
        public String publicAddress = "";
        public String lanAddress = "";
        public String relayAddress = "";
        public String udpAddress = "";
        public int directPort;
        public int udpPort;
        public String sessionId = "";
        public int ttlSeconds;
        public boolean webRtc;
        public String strategy = "";
    }

    /**
     * Not instantiable; query is the only entry point.
     */
    private RendezvousClient() {}

    public static Response query(DeskSettings settings, String targetId, String viewerId, String udpToken) throws IOException {
        TlsSupport.Connection connection = null;
        try {
            connection = TlsSupport.connectClient(settings.rendezvousHost, settings.rendezvousPort, 10000, 15000);
            FrameStream frames = new FrameStream(connection.input, connection.output);

            JSONObject hello = Protocol.helloHost(viewerId);
            hello.put("Role", 1);
            hello.put("TargetId", targetId);
            // A null token is sent as an empty string so the key is always present.
            hello.put("UdpToken", udpToken == null ? "" : udpToken);
            frames.writeJson(1, hello);

            // Only one reply frame is read; null means the server closed the stream before
            // answering.
            FrameStream.Frame frame = frames.read();
            if (frame == null) throw new IOException("The rendezvous server closed the connection.");
            // frame type 18 = error, 21 = lookup result
            if (frame.type == 18) {
                JSONObject error = frame.json();
                throw new IOException("Rendezvous error: " + error.optString("Message", "unknown"));
            }
            if (frame.type != 21) {
                throw new IOException("Unexpected rendezvous frame " + frame.type + ".");
            }

            JSONObject result = frame.json();
            if (!result.optBoolean("Ok", false)) {
                // The message uses the reply's Error text, falling back to the requested id.
                throw new IOException("Host not found: " + result.optString("Error", targetId));
            }

            Response response = new Response();
            // Falls back to the requested id when the reply omits it.
            response.targetId = result.optString("TargetId", targetId);
            response.hostName = result.optString("HostName", "");
            response.publicAddress = result.optString("PublicAddress", "");
            response.lanAddress = result.optString("LanAddress", "");
            response.relayAddress = result.optString("RelayAddress", "");
            response.udpAddress = result.optString("UdpAddress", "");
            response.sessionId = result.optString("SessionId", "");
            response.directPort = result.optInt("DirectPort", 0);
            response.udpPort = result.optInt("UdpPort", 0);
            response.ttlSeconds = result.optInt("TtlSeconds", 0);
            response.webRtc = result.optBoolean("WebRtc", false);
            response.strategy = result.optString("Strategy", "");
            Log.i(TAG, "Host " + targetId + " found: lan=" + response.lanAddress + ":" + response.directPort
                    + ", udp=" + response.udpAddress + ":" + response.udpPort
                    + ", relay=" + response.relayAddress + ", webrtc=" + response.webRtc + ".");
            return response;
        } catch (Exception ex) {
            // IOExceptions pass through unchanged; anything else, such as a JSON failure, is
            // wrapped with its cause kept.
            if (ex instanceof IOException) throw (IOException) ex;
            throw new IOException("Rendezvous query failed: " + ex.getMessage(), ex);
        } finally {
            // Runs whether the query returned or threw, so no connection outlives the call.
            if (connection != null) connection.close();
        }
    }
}
