/*
 * Probes the device's MediaCodec registry once, on first use, to find which video codecs have a
 * usable encoder or decoder. It caches the results in two lists kept in the desk preference order
 * and answers lookups from that cache until refresh() clears it. The cache accessors are
 * synchronized and each calls ensureLoaded first, so the probe runs under the class lock on the
 * first query. Separate helpers query the registry directly on every call. They list or pick
 * component names for a MIME type, optionally putting software components (names starting
 * c2.android. or omx.google.) first, and they clamp an encode width to the size limits shared by
 * every encoder of a codec.
 */
package com.drareto.ozekidesk.android;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Reports the video codecs this Android handset can encode and decode. */
public final class VideoCodecSupport {
    private static final String TAG = "DraretoDeskCodecs";
    /**
     * Set before the probe starts, so a probe that throws is not retried until refresh() resets
     * it. It is read and written only inside synchronized methods.
     */
    private static boolean loaded;
    /**
     * Codec ids with a usable encoder, in preference order. ensureLoaded and refresh replace the
     * whole list, and it is never handed out directly.
     */
    private static List<Integer> encoderCodecs = new ArrayList<Integer>();
    private static List<Integer> decoderCodecs = new ArrayList<Integer>();

    private VideoCodecSupport() {
    }

    /** Video encoders available on this handset, in the desk preference order. */
    public static synchronized List<Integer> encoderCodecs() {
        ensureLoaded();
        // Returns a copy so callers cannot alter the cache.
        return new ArrayList<Integer>(encoderCodecs);
    }

    /** Video decoders available on this handset, in the desk preference order. */
    public static synchronized List<Integer> decoderCodecs() {
        ensureLoaded();
        return new ArrayList<Integer>(decoderCodecs);
    }

    /**
     * Checks the cached encoder list, probing first if needed. An id outside PREFERENCE_ORDER is
     * always false, because the cache only ever holds ids taken from that order.
     */
    public static synchronized boolean canEncode(int codec) {
        ensureLoaded();
        return encoderCodecs.contains(Integer.valueOf(codec));
    }

    public static synchronized boolean canDecode(int codec) {
        ensureLoaded();
        return decoderCodecs.contains(Integer.valueOf(codec));
    }

    /** Forces codec discovery to run again. */
    public static synchronized void refresh() {
        // Only drops the cache; the next cache query runs the probe again.
        loaded = false;
        encoderCodecs = new ArrayList<Integer>();
        decoderCodecs = new ArrayList<Integer>();
    }

    /** The encode preference order with [preferredName] first when it is a real codec. */
    public static List<Integer> orderFor(String preferredName) {
        // If the name parses to a video codec it goes first and is skipped in the loop, so with
        // preference order A,B,C and preferred B the result is B,A,C. This reads only VideoCodec,
        // never the probed cache.
        final int preferred = VideoCodec.parse(preferredName);
        final List<Integer> order = new ArrayList<Integer>();
        if (VideoCodec.isVideo(preferred)) {
            order.add(Integer.valueOf(preferred));
        }
        for (final int codec : VideoCodec.PREFERENCE_ORDER) {
            if (codec != preferred) {
                order.add(Integer.valueOf(codec));
            }
        }
        return order;
    }

    private static void ensureLoaded() {
        if (loaded) {
            return;
        }
        // Marked before probing so a failing registry is tried once per refresh. Codecs collected
        // before a failure are kept.
        loaded = true;
        final Set<Integer> encoders = new LinkedHashSet<Integer>();
        final Set<Integer> decoders = new LinkedHashSet<Integer>();
        try {
            final MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            for (final MediaCodecInfo info : list.getCodecInfos()) {
                // Each component is tested against every known codec, because one component may
                // list several MIME types.
                for (final int codec : VideoCodec.PREFERENCE_ORDER) {
                    final String mime = VideoCodec.mimeType(codec);
                    // Codecs that map to no MIME type are skipped.
                    if (mime.isEmpty() || !supportsType(info, mime)) {
                        continue;
                    }
                    if (info.isEncoder()) {
                        // Colour formats are fetched here only for the log line.
                        int[] colours = null;
                        try {
                            colours = info.getCapabilitiesForType(mime).colorFormats;
                        } catch (Exception ignored) {
                            // Logged as "none" below.
                        }
                        Log.d(TAG, "Encoder " + info.getName() + " (" + mime + ") formats="
                                + formatNames(colours) + " sizes=" + describeVideoCapabilities(info, mime));
                        // An encoder counts if it takes Surface input or one of the buffer YUV
                        // formats.
                        if (hasEncoderInputFormat(info, mime)) {
                            encoders.add(Integer.valueOf(codec));
                        }
                    } else if (hasBufferColorFormat(info, mime)) {
                        decoders.add(Integer.valueOf(codec));
                    }
                }
            }
        } catch (Exception ex) {
            // Whatever was collected before the failure is still stored below.
            Log.w(TAG, "MediaCodec registry could not be probed: " + ex.getMessage());
        }
        // Re-sorted because the sets fill in component order. If the first component serves only
        // the second-preferred codec, that codec would otherwise come first.
        encoderCodecs = ordered(encoders);
        decoderCodecs = ordered(decoders);
        Log.i(TAG, "Screen codecs: encoders=" + names(encoderCodecs) + "; decoders=" + names(decoderCodecs));
    }

    private static boolean supportsType(final MediaCodecInfo info, final String mime) {
        for (final String type : info.getSupportedTypes()) {
            if (type != null && type.equalsIgnoreCase(mime)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Surface input is checked first. When no Surface format is listed, or the capabilities call
     * throws, the buffer-format test decides. A null format array returns false at once.
     */
    private static boolean hasEncoderInputFormat(final MediaCodecInfo info, final String mime) {
        try {
            final int[] formats = info.getCapabilitiesForType(mime).colorFormats;
            if (formats == null) {
                return false;
            }
            for (final int format : formats) {
                if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) {
                    return true;
                }
            }
        } catch (Exception ex) {
            Log.w(TAG, "Color formats unavailable for " + info.getName() + ": " + ex.getMessage());
        }
        return hasBufferColorFormat(info, mime);
    }

    /**
     * True when any listed colour format is one of the accepted YUV 4:2:0 layouts. A null array or
     * a failing capabilities call gives false.
     */
    private static boolean hasBufferColorFormat(final MediaCodecInfo info, final String mime) {
        try {
            final int[] formats = info.getCapabilitiesForType(mime).colorFormats;
            if (formats == null) {
                return false;
            }
            for (final int format : formats) {
                if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                        || format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                        || format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible
                        || format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar
                        || format == 2141391872) { // Qualcomm YUV420 semi-planar
                    return true;
                }
            }
        } catch (Exception ex) {
            Log.w(TAG, "Color formats unavailable for " + info.getName() + ": " + ex.getMessage());
        }
        return false;
    }

    /**
     * The largest even width every encoder for this codec supports at [sourceWidth]:[sourceHeight],
     * at or below [requestedWidth].
     */
    public static int clampEncodeWidth(final int codec, final int requestedWidth, final int sourceWidth,
            final int sourceHeight) {
        // Non-positive sizes and codecs with no MIME type pass the request through unchanged.
        if (requestedWidth <= 0 || sourceWidth <= 0 || sourceHeight <= 0) {
            return requestedWidth;
        }
        final String mime = VideoCodec.mimeType(codec);
        if (mime.isEmpty()) {
            return requestedWidth;
        }
        // Limits are intersected across encoders, taking the smallest maximum and the largest
        // minimum, so the width suits whichever component is picked later.
        int maxWidth = Integer.MAX_VALUE;
        int maxHeight = Integer.MAX_VALUE;
        int minWidth = 0;
        int minHeight = 0;
        boolean found = false;
        try {
            // Order does not matter here, since the limits of every encoder are combined.
            for (final String name : codecNames(mime, true, false)) {
                final MediaCodecInfo info = findCodecInfo(name);
                if (info == null) {
                    continue;
                }
                final MediaCodecInfo.VideoCapabilities caps =
                        info.getCapabilitiesForType(mime).getVideoCapabilities();
                if (caps == null) {
                    continue;
                }
                found = true;
                maxWidth = Math.min(maxWidth, caps.getSupportedWidths().getUpper());
                minWidth = Math.max(minWidth, caps.getSupportedWidths().getLower());
                maxHeight = Math.min(maxHeight, caps.getSupportedHeights().getUpper());
                minHeight = Math.max(minHeight, caps.getSupportedHeights().getLower());
            }
            // If no encoder reports video capabilities, the request is returned as is.
            if (!found) {
                return requestedWidth;
            }
            // Height follows the source aspect ratio. For a 1920 request from a 1920x1080 source
            // with a combined maximum height of 720, the height is 1080, so the width becomes
            // floor(720*1920/1080) = 1280. Below the minimum height, the width is raised the same
            // way using ceil.
            int width = Math.max(2, requestedWidth);
            int height = Math.max(2, (int) Math.round((double) width * sourceHeight / sourceWidth));
            if (height > maxHeight) {
                width = (int) Math.floor((double) maxHeight * sourceWidth / sourceHeight);
            } else if (height < minHeight && minHeight > 0) {
                width = (int) Math.ceil((double) minHeight * sourceWidth / sourceHeight);
            }
            // The encoder width limits override the aspect-derived width.
            width = Math.min(width, maxWidth);
            width = Math.max(width, Math.max(2, minWidth));
            // Clears the low bit to round down to even, never exceeds the request and never drops
            // under 2, so 1281 becomes 1280.
            return Math.max(2, Math.min(width & ~1, requestedWidth));
        } catch (Exception ex) {
            Log.w(TAG, "Could not clamp the encoder size for " + mime + ": " + ex.getMessage());
            return requestedWidth;
        }
    }

    /**
     * Builds a fresh registry on each call, so clampEncodeWidth rescans the list once per encoder
     * name. Returns null when no component has that name or the registry throws.
     */
    private static MediaCodecInfo findCodecInfo(final String name) {
        try {
            final MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            for (final MediaCodecInfo info : list.getCodecInfos()) {
                if (name.equals(info.getName())) {
                    return info;
                }
            }
        } catch (Exception ignored) {
            return null;
        }
        return null;
    }

    /**
     * Text for the probe log only. Failures are folded into the returned string instead of being
     * thrown.
     */
    private static String describeVideoCapabilities(final MediaCodecInfo info, final String mime) {
        try {
            final MediaCodecInfo.VideoCapabilities caps = info.getCapabilitiesForType(mime).getVideoCapabilities();
            if (caps == null) {
                return "unknown";
            }
            return caps.getSupportedWidths() + "x" + caps.getSupportedHeights()
                    + " fps=" + caps.getSupportedFrameRates();
        } catch (Exception ex) {
            return "unavailable (" + ex.getMessage() + ")";
        }
    }

    /**
     * Hex list of colour format ids for logging, or none for a null or empty array.
     */
    private static String formatNames(final int[] formats) {
        if (formats == null || formats.length == 0) {
            return "none";
        }
        final StringBuilder builder = new StringBuilder();
        for (final int format : formats) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append("0x").append(Integer.toHexString(format));
        }
        return builder.toString();
    }

    /**
     * Ids not in PREFERENCE_ORDER are dropped.
     */
    private static List<Integer> ordered(final Set<Integer> codecs) {
        final List<Integer> result = new ArrayList<Integer>();
        for (final int codec : VideoCodec.PREFERENCE_ORDER) {
            if (codecs.contains(Integer.valueOf(codec))) {
                result.add(Integer.valueOf(codec));
            }
        }
        return result;
    }

    /**
     * Comma-joined codec names, or none for an empty list.
     */
    public static String names(final List<Integer> codecs) {
        final StringBuilder builder = new StringBuilder();
        for (final int codec : codecs) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(VideoCodec.name(codec));
        }
        return builder.length() == 0 ? "none" : builder.toString();
    }

    /** Whether any encoder component serves [mime]. */
    public static boolean hasEncoderMime(final String mime) {
        // Queries the registry rather than the probed cache, so an encoder without an accepted
        // colour format still counts.
        return findCodecName(mime, true) != null;
    }

    /** The first encoder or decoder component name for [mime], or null when none is available. */
    public static String findCodecName(final String mime, final boolean encoder) {
        return findCodecName(mime, encoder, false);
    }

    /** Every matching component name; software components first when [softwareFirst], otherwise last. */
    public static List<String> codecNames(final String mime, final boolean encoder, final boolean softwareFirst) {
        // Software components are recognised only by name prefix and are split out only when
        // softwareFirst is set. With it false, every name keeps registry order.
        final List<String> names = new ArrayList<String>();
        final List<String> software = new ArrayList<String>();
        try {
            final MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            for (final MediaCodecInfo info : list.getCodecInfos()) {
                if (info.isEncoder() != encoder || !supportsType(info, mime)) {
                    continue;
                }
                final String name = info.getName();
                if (name == null) {
                    continue;
                }
                if (softwareFirst) {
                    final String lower = name.toLowerCase(Locale.ROOT);
                    if (lower.startsWith("c2.android.") || lower.startsWith("omx.google.")) {
                        software.add(name);
                        continue;
                    }
                }
                names.add(name);
            }
        } catch (Exception ex) {
            // On a registry failure the names gathered so far are still returned, possibly none.
            Log.w(TAG, "Codec list failed for " + mime + ": " + ex.getMessage());
        }
        if (softwareFirst) {
            names.addAll(0, software);
        } else {
            names.addAll(software);
        }
        return names;
    }

    /**
     * Without preferSoftware the first match is returned. With it, the first software match wins,
     * and the first match of any kind is the fallback. For a hardware encoder listed before a
     * c2.android. one, the c2.android. name is returned.
     */
    public static String findCodecName(final String mime, final boolean encoder, final boolean preferSoftware) {
        try {
            final MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            String fallback = null;
            for (final MediaCodecInfo info : list.getCodecInfos()) {
                if (info.isEncoder() != encoder || !supportsType(info, mime)) {
                    continue;
                }
                final String name = info.getName();
                if (fallback == null) {
                    fallback = name;
                }
                if (!preferSoftware) {
                    return name;
                }
                final String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
                if (lower.startsWith("c2.android.") || lower.startsWith("omx.google.")) {
                    return name;
                }
            }
            return fallback;
        } catch (Exception ex) {
            Log.w(TAG, "Codec lookup failed for " + mime + ": " + ex.getMessage());
            // Null also signals a failed registry query, the same as no match.
            return null;
        }
    }
}
