/*
 * Maps integer codec ids to short names, display names and Android MediaFormat MIME strings, and
 * maps codec or encoder names back to ids. Every method sends an unknown id or name to JPEG, the
 * only id that isVideo rejects and whose MIME string is empty.
 */
package com.drareto.ozekidesk.android;

import java.util.Locale;

/** Video codec identifiers and their names. */
public final class VideoCodec {
    public static final int JPEG = 0;
    public static final int AV1 = 1;
    public static final int VP9 = 2;
    public static final int VP8 = 3;
    public static final int H264 = 4;

    /**
     * Video codecs from most to least preferred; JPEG is absent.
     */
    public static final int[] PREFERENCE_ORDER = { AV1, VP9, VP8, H264 };

    public static final String NAME_JPEG = "jpeg";
    public static final String NAME_AV1 = "av1";
    public static final String NAME_VP9 = "vp9";
    public static final String NAME_VP8 = "vp8";
    public static final String NAME_H264 = "h264";

    private VideoCodec() {
    }

    /**
     * Returns the lowercase names that parse accepts, so name and parse round-trip for the five
     * ids.
     */
    public static String name(int codec) {
        switch (codec) {
            case AV1:
                return NAME_AV1;
            case VP9:
                return NAME_VP9;
            case VP8:
                return NAME_VP8;
            case H264:
                return NAME_H264;
            case JPEG:
            default:
                return NAME_JPEG;
        }
    }

    public static String displayName(int codec) {
        switch (codec) {
            case AV1:
                return "AV1";
            case VP9:
                return "VP9";
            case VP8:
                return "VP8";
            case H264:
                return "H.264";
            case JPEG:
            default:
                return "JPEG";
        }
    }

    /**
     * Null, unknown strings and "jpeg" all give JPEG.
     */
    public static int parse(String value) {
        if (value == null) {
            return JPEG;
        }
        // Trimmed and lowercased with Locale.ROOT, so " H264 " and "H.264" both give H264, and
        // encoder names such as libx264 or h264_nvenc map to their codec.
        switch (value.trim().toLowerCase(Locale.ROOT)) {
            case NAME_AV1:
            case "libaom-av1":
            case "libsvtav1":
            case "av1_nvenc":
            case "av1_qsv":
            case "av1_amf":
            case "av1_mf":
                return AV1;
            case NAME_VP9:
            case "libvpx-vp9":
            case "vp9_qsv":
                return VP9;
            case NAME_VP8:
            case "libvpx":
                return VP8;
            case NAME_H264:
            case "h.264":
            case "avc":
            case "libx264":
            case "h264_nvenc":
            case "h264_qsv":
            case "h264_amf":
            case "h264_mf":
                return H264;
            case NAME_JPEG:
            default:
                return JPEG;
        }
    }

    /**
     * True for the four ids listed in PREFERENCE_ORDER.
     */
    public static boolean isVideo(int codec) {
        return codec == AV1 || codec == VP9 || codec == VP8 || codec == H264;
    }

    /**
     * Returns an empty string for JPEG and unknown ids, since they have no video MIME type.
     */
    public static String mimeType(int codec) {
        switch (codec) {
            case AV1:
                return "video/av01";
            case VP9:
                return "video/x-vnd.on2.vp9";
            case VP8:
                return "video/x-vnd.on2.vp8";
            case H264:
                return "video/avc";
            case JPEG:
            default:
                return "";
        }
    }
}
