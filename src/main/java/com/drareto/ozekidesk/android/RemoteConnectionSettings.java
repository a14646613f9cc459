/*
 * Holds one remote ID's transport and codec choices and converts them to and from JSON. The
 * transport constants are indexes into transportsEnabled and the values stored in transportOrder,
 * which fromJson always rebuilds as an order of each transport exactly once.
 * enabledTransportsInOrder and summary read the order and the flags together.
 */
package com.drareto.ozekidesk.android;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Per-ID transport and codec preferences. */
public final class RemoteConnectionSettings {
    public static final int TRANSPORT_DIRECT_LAN = 0;
    public static final int TRANSPORT_UDP = 1;
    public static final int TRANSPORT_WEBRTC = 2;
    public static final int TRANSPORT_RELAY = 3;
    /**
     * Length of both transport arrays and the bound every index check here uses.
     */
    public static final int TRANSPORT_COUNT = 4;

    private static final String[] TRANSPORT_NAMES = {"Direct LAN", "UDP hole punch", "WebRTC", "Relay"};

    /**
     * Order in which transports are listed; the fields are public, so callers can change them
     * directly.
     */
    public int[] transportOrder = {TRANSPORT_DIRECT_LAN, TRANSPORT_UDP, TRANSPORT_WEBRTC, TRANSPORT_RELAY};
    public boolean[] transportsEnabled = {true, true, true, true};
    public boolean codecAv1 = true;
    public boolean codecVp9 = true;
    public boolean codecVp8 = true;
    public boolean codecH264 = true;

    /**
     * Clones both arrays, so changing the copy's order or flags does not change this object.
     */
    public RemoteConnectionSettings copy() {
        RemoteConnectionSettings copy = new RemoteConnectionSettings();
        copy.transportOrder = transportOrder.clone();
        copy.transportsEnabled = transportsEnabled.clone();
        copy.codecAv1 = codecAv1;
        copy.codecVp9 = codecVp9;
        copy.codecVp8 = codecVp8;
        copy.codecH264 = codecH264;
        return copy;
    }

    public static String transportName(int transport) {
        // Any out-of-range value, such as -1 or 4, gets the generic label instead of throwing.
        if (transport >= 0 && transport < TRANSPORT_NAMES.length) return TRANSPORT_NAMES[transport];
        return "Connection";
    }

    public boolean isTransportEnabled(int transport) {
        return transport >= 0 && transport < TRANSPORT_COUNT && transportsEnabled[transport];
    }

    /**
     * Codec number 0 always counts as enabled; 1 to 4 map to AV1, VP9, VP8 and H.264, and anything
     * else is disabled.
     */
    public boolean isCodecEnabled(int codec) {
        switch (codec) {
            case 0: return true;
            case 1: return codecAv1;
            case 2: return codecVp9;
            case 3: return codecVp8;
            case 4: return codecH264;
            default: return false;
        }
    }

    /**
     * With order {3,0,1,2} and transport 0 disabled, the result is [3,1,2].
     */
    public List<Integer> enabledTransportsInOrder() {
        List<Integer> result = new ArrayList<>();
        for (int transport : transportOrder) if (isTransportEnabled(transport)) result.add(transport);
        return result;
    }

    /**
     * Counts only the four switchable codecs, not code 0.
     */
    public int enabledCodecCount() {
        int count = 0;
        if (codecAv1) count++;
        if (codecVp9) count++;
        if (codecVp8) count++;
        if (codecH264) count++;
        return count;
    }

    /**
     * With only Relay and VP8 enabled this gives "Transport: Relay  •  Codecs: VP8"; with no
     * codecs the codec part reads "JPEG only".
     */
    public String summary() {
        StringBuilder transports = new StringBuilder();
        for (int transport : enabledTransportsInOrder()) {
            if (transports.length() > 0) transports.append(", ");
            transports.append(transportName(transport));
        }
        StringBuilder codecs = new StringBuilder();
        if (codecAv1) append(codecs, "AV1");
        if (codecVp9) append(codecs, "VP9");
        if (codecVp8) append(codecs, "VP8");
        if (codecH264) append(codecs, "H.264");
        if (codecs.length() == 0) codecs.append("JPEG only");
        return "Transport: " + (transports.length() == 0 ? "none" : transports) + "  \u2022  Codecs: " + codecs;
    }

    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            JSONArray order = new JSONArray();
            for (int transport : transportOrder) order.put(transport);
            json.put("TransportOrder", order);
            JSONArray enabled = new JSONArray();
            for (boolean value : transportsEnabled) enabled.put(value);
            json.put("TransportsEnabled", enabled);
            json.put("CodecAv1", codecAv1);
            json.put("CodecVp9", codecVp9);
            json.put("CodecVp8", codecVp8);
            json.put("CodecH264", codecH264);
            return json;
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * A null or partial object yields defaults for every missing part, so old or damaged data
     * still loads.
     */
    public static RemoteConnectionSettings fromJson(JSONObject json) {
        RemoteConnectionSettings settings = new RemoteConnectionSettings();
        if (json == null) return settings;
        try {
            JSONArray order = json.optJSONArray("TransportOrder");
            if (order != null && order.length() > 0) {
                List<Integer> parsed = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    int transport = order.optInt(i, -1);
                    // Drops out-of-range and repeated values; the stored order [2,2,7,0] becomes
                    // [2,0].
                    if (transport >= 0 && transport < TRANSPORT_COUNT && !parsed.contains(transport)) parsed.add(transport);
                }
                // Missing transports are appended in ascending order, so [2,0] becomes [2,0,1,3]
                // and the array always has all four.
                for (int transport = 0; transport < TRANSPORT_COUNT; transport++) if (!parsed.contains(transport)) parsed.add(transport);
                settings.transportOrder = new int[TRANSPORT_COUNT];
                for (int i = 0; i < TRANSPORT_COUNT; i++) settings.transportOrder[i] = parsed.get(i);
            }
            JSONArray enabled = json.optJSONArray("TransportsEnabled");
            // Flags are used only when exactly four are stored; a non-boolean entry defaults to
            // enabled.
            if (enabled != null && enabled.length() == TRANSPORT_COUNT) {
                for (int i = 0; i < TRANSPORT_COUNT; i++) settings.transportsEnabled[i] = enabled.optBoolean(i, true);
            }
            settings.codecAv1 = json.optBoolean("CodecAv1", true);
            settings.codecVp9 = json.optBoolean("CodecVp9", true);
            settings.codecVp8 = json.optBoolean("CodecVp8", true);
            settings.codecH264 = json.optBoolean("CodecH264", true);
        } catch (Exception ignored) {
        }
        return settings;
    }

    private static void append(StringBuilder builder, String codec) {
        if (builder.length() > 0) builder.append(", ");
        builder.append(codec);
    }
}
