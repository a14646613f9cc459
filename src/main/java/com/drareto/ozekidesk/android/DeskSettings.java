/*
 * Holds the host's configuration in public fields, reads it from one private SharedPreferences
 * file, fills gaps with defaults and replaces values that fail their checks. load builds an
 * instance, generates a nine-digit id or a password when the stored ones fail validation, calls
 * normalize, and writes back only id, password, display name and format version when something
 * changed. The static save methods each write their own keys to the same file, so the next load
 * picks them up. Helpers format ids, build the STUN URL and generate credentials from one shared
 * SecureRandom.
 */
package com.drareto.ozekidesk.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.security.SecureRandom;
import java.util.Locale;

public final class DeskSettings
{
    public static final String DEFAULT_RENDEZVOUS_HOST = "www.desk-host.example";
    public static final int DEFAULT_RENDEZVOUS_PORT = 9014;
    public static final String DEFAULT_RELAY_HOST = "www.desk-host.example";
    public static final int DEFAULT_RELAY_PORT = 9013;
    public static final int DEFAULT_DIRECT_PORT = 21118;
    public static final int MIN_PASSWORD_LENGTH = 6;
    public static final int MAX_PASSWORD_LENGTH = 20;
    /**
     * Eight lies between MIN_PASSWORD_LENGTH and MAX_PASSWORD_LENGTH, so every generated password
     * passes isValidPassword.
     */
    private static final int GENERATED_PASSWORD_LENGTH = 8;
    /**
     * Stored under passwordFormatVersion; load treats any record with a lower stored number as
     * changed and rewrites it.
     */
    private static final int PASSWORD_FORMAT_VERSION = 2;
    private static final String PASSWORD_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Every read and write in the class opens this same file in MODE_PRIVATE, so the static save
     * methods and load share one key space.
     */
    private static final String PREFS = "drareto_desk";

    public String id;
    public String password;
    public String displayName;
    public String relayHost = DEFAULT_RELAY_HOST;
    public int relayPort = DEFAULT_RELAY_PORT;
    public String rendezvousHost = DEFAULT_RENDEZVOUS_HOST;
    public int rendezvousPort = DEFAULT_RENDEZVOUS_PORT;
    public boolean registerWithRelay = true;
    public boolean registerWithRendezvous = true;
    public boolean listenDirectly = true;
    public int directPort = DEFAULT_DIRECT_PORT;
    public int imageQuality = 60;
    public int maxFrameWidth = 1280;
    public int framesPerSecond = 15;
    public int maxViewers = 4;
    public boolean enableWebRtc = true;
    public boolean enableUdpHolePunch = true;
    public boolean enableAudio = true;
    public boolean enableClipboard = true;
    public boolean allowFileTransfer = true;
    public boolean allowPortForwarding = true;
    public boolean allowShellCommands = true;
    public boolean enableVideoCodecs = true;
    public String preferredVideoCodec = "auto";

    /**
     * Not read from or written to preferences; it always keeps this initial value.
     */
    public String hostVersion = "1.6.0";

    /**
     * Instances come only from load, which sets every stored field before returning.
     */
    private DeskSettings()
    {
    }

    public static DeskSettings load(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        DeskSettings settings = new DeskSettings();
        // A missing id reads as empty, which fails the nine-digit pattern below and causes a new
        // id to be generated.
        settings.id = prefs.getString("id", "");
        settings.password = prefs.getString("password", "");
        settings.displayName = prefs.getString("displayName", defaultDisplayName());
        settings.relayHost = prefs.getString("relayHost", DEFAULT_RELAY_HOST);
        settings.relayPort = prefs.getInt("relayPort", DEFAULT_RELAY_PORT);
        settings.rendezvousHost = prefs.getString("rendezvousHost", DEFAULT_RENDEZVOUS_HOST);
        settings.rendezvousPort = prefs.getInt("rendezvousPort", DEFAULT_RENDEZVOUS_PORT);
        settings.registerWithRelay = prefs.getBoolean("registerWithRelay", true);
        settings.registerWithRendezvous = prefs.getBoolean("registerWithRendezvous", true);
        settings.listenDirectly = prefs.getBoolean("listenDirectly", true);
        settings.directPort = prefs.getInt("directPort", DEFAULT_DIRECT_PORT);
        settings.imageQuality = prefs.getInt("imageQuality", 60);
        settings.maxFrameWidth = prefs.getInt("maxFrameWidth", 1280);
        settings.framesPerSecond = prefs.getInt("framesPerSecond", 15);
        settings.maxViewers = prefs.getInt("maxViewers", 4);
        settings.enableWebRtc = prefs.getBoolean("enableWebRtc", true);
        settings.enableUdpHolePunch = prefs.getBoolean("enableUdpHolePunch", true);
        settings.enableAudio = prefs.getBoolean("enableAudio", true);
        settings.enableClipboard = prefs.getBoolean("enableClipboard", true);
        settings.allowFileTransfer = prefs.getBoolean("allowFileTransfer", true);
        settings.allowPortForwarding = prefs.getBoolean("allowPortForwarding", true);
        settings.allowShellCommands = prefs.getBoolean("allowShellCommands", true);
        settings.enableVideoCodecs = prefs.getBoolean("enableVideoCodecs", true);
        settings.preferredVideoCodec = prefs.getString("preferredVideoCodec", "auto");

        // A missing key reads as 0, below the current version, so the first load always writes the
        // record.
        int savedPasswordFormat = prefs.getInt("passwordFormatVersion", 0);
        boolean changed = false;
        // matches requires the whole string to be nine ASCII digits; "12345678" or "123-456-789"
        // are both replaced.
        if (settings.id == null || !settings.id.matches("[0-9]{9}")) {
            // firstNonZero is false, so an id may start with zero, such as "012345678".
            settings.id = generateDigits(9, false);
            changed = true;
        }

        if (!isValidPassword(settings.password)) {
            settings.password = generatePassword();
            changed = true;
        }

        // Values stored with an older password format are rewritten with the current version.
        if (savedPasswordFormat < PASSWORD_FORMAT_VERSION) {
            // Only marks the record for rewriting; the stored password itself is kept, and the
            // write below stamps the current version.
            changed = true;
        }

        if (settings.displayName == null || settings.displayName.trim().isEmpty()) {
            settings.displayName = defaultDisplayName();
            changed = true;
        }

        // Corrections made by normalize stay in memory only, because the write below covers just
        // id, password, display name and version.
        settings.normalize();

        if (changed) {
            // apply commits to memory at once and writes the file in the background.
            prefs.edit()
                    .putString("id", settings.id)
                    .putString("password", settings.password)
                    .putString("displayName", settings.displayName)
                    .putInt("passwordFormatVersion", PASSWORD_FORMAT_VERSION)
                    .apply();
        }

        return settings;
    }

    /**
     * Each out-of-range value is reset to its default, not clamped to the nearest bound:
     * framesPerSecond 45 becomes 15, not 30, and imageQuality 10 becomes 60. A password replaced
     * here is not saved, since this method writes nothing.
     */
    public void normalize()
    {
        if (!isValidPassword(password)) {
            password = generatePassword();
        }

        if (relayHost == null || relayHost.trim().isEmpty()) {
            relayHost = DEFAULT_RELAY_HOST;
        }

        if (relayPort < 1 || relayPort > 65535) {
            relayPort = DEFAULT_RELAY_PORT;
        }

        if (rendezvousHost == null || rendezvousHost.trim().isEmpty()) {
            rendezvousHost = DEFAULT_RENDEZVOUS_HOST;
        }

        if (rendezvousPort < 1 || rendezvousPort > 65535) {
            rendezvousPort = DEFAULT_RENDEZVOUS_PORT;
        }

        if (directPort < 1 || directPort > 65535) {
            directPort = DEFAULT_DIRECT_PORT;
        }

        if (imageQuality < 20 || imageQuality > 90) {
            imageQuality = 60;
        }

        if (maxFrameWidth < 320 || maxFrameWidth > 3840) {
            maxFrameWidth = 1280;
        }

        if (framesPerSecond < 1 || framesPerSecond > 30) {
            framesPerSecond = 15;
        }

        if (maxViewers < 1 || maxViewers > 8) {
            maxViewers = 4;
        }

        preferredVideoCodec = normalizeVideoCodec(preferredVideoCodec);
    }

    /**
     * Trims and lowercases with Locale.ROOT, so " VP9 " becomes "vp9"; null, blank or any name
     * outside the six listed becomes "auto".
     */
    public static String normalizeVideoCodec(String codec)
    {
        if (codec == null) {
            return "auto";
        }

        String normalized = codec.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            return "auto";
        }

        switch (normalized) {
            case "auto":
            case "av1":
            case "vp9":
            case "vp8":
            case "h264":
            case "jpeg":
                return normalized;
            default:
                return "auto";
        }
    }

    public String relayAddress()
    {
        return relayHost + ":" + relayPort;
    }

    public String resolveStunUrl()
    {
        // An empty result means no STUN server is available.
        if (rendezvousHost == null || rendezvousHost.trim().isEmpty()) {
            return "";
        }

        // IPv6 literals need brackets in the URL
        String host = rendezvousHost.contains(":") ? "[" + rendezvousHost + "]" : rendezvousHost;
        return "stun:" + host + ":" + rendezvousPort;
    }

    private static String defaultDisplayName()
    {
        // A null model yields "Android - Android"; a blank model yields the fixed name; a model
        // "X1" yields "Android - X1".
        String model = Build.MODEL == null ? "Android" : Build.MODEL.trim();
        return model.isEmpty() ? "Drareto Desk Android" : "Android - " + model;
    }

    public static String generatePassword()
    {
        // Up to 100 rounds each draw eight characters and return the first result containing both
        // a letter and a digit.
        for (int attempt = 0; attempt < 100; attempt++) {
            StringBuilder value = new StringBuilder(GENERATED_PASSWORD_LENGTH);
            boolean hasLetter = false;
            boolean hasDigit = false;
            for (int i = 0; i < GENERATED_PASSWORD_LENGTH; i++) {
                char c = PASSWORD_ALPHABET.charAt(RANDOM.nextInt(PASSWORD_ALPHABET.length()));
                value.append(c);
                if (Character.isLetter(c)) {
                    hasLetter = true;
                }
                if (Character.isDigit(c)) {
                    hasDigit = true;
                }
            }

            if (hasLetter && hasDigit) {
                return value.toString();
            }
        }

        // Reached only if all rounds fail; gives "Az" plus six digits from 0 to 9, eight
        // characters in all, so digits outside the alphabet may appear.
        StringBuilder fallback = new StringBuilder("Az");
        while (fallback.length() < GENERATED_PASSWORD_LENGTH) {
            fallback.append((char) ('0' + RANDOM.nextInt(10)));
        }
        return fallback.toString();
    }

    /**
     * Checks length only, 6 to 20 inclusive; content is not examined, so "aaaaaa" is valid.
     */
    public static boolean isValidPassword(String value)
    {
        return value != null
                && value.length() >= MIN_PASSWORD_LENGTH
                && value.length() <= MAX_PASSWORD_LENGTH;
    }

    /**
     * Keeps only ASCII digits: exactly nine are grouped 3-3-3, "123456789" giving "123-456-789";
     * any other count returns the bare digits, "12-34" giving "1234".
     */
    public static String formatRemoteId(CharSequence input)
    {
        if (input == null) {
            return "";
        }

        StringBuilder digits = new StringBuilder(9);
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            }
        }

        if (digits.length() != 9) {
            return digits.toString();
        }

        return digits.substring(0, 3)
                + "-" + digits.substring(3, 6)
                + "-" + digits.substring(6, 9);
    }

    /**
     * Values are stored as given without range checks; load and normalize later replace blank
     * hosts or bad ports with defaults in memory.
     */
    public static void saveServerAddresses(Context context, String relayHost, int relayPort, String rendezvousHost, int rendezvousPort)
    {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString("relayHost", relayHost)
                .putInt("relayPort", relayPort)
                .putString("rendezvousHost", rendezvousHost)
                .putInt("rendezvousPort", rendezvousPort)
                .apply();
    }

    /**
     * Stamping the current version stops the next load from flagging this record; an invalid
     * password stored here is replaced and saved by that load.
     */
    public static void savePassword(Context context, String password)
    {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString("password", password)
                .putInt("passwordFormatVersion", PASSWORD_FORMAT_VERSION)
                .apply();
    }

    /**
     * The codec is normalized before storing, so only the six known names or "auto" reach the
     * file.
     */
    public static void saveVideoCodecSettings(Context context, boolean enabled, String preferredCodec)
    {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean("enableVideoCodecs", enabled)
                .putString("preferredVideoCodec", normalizeVideoCodec(preferredCodec))
                .apply();
    }

    /**
     * Returns false when the key was never written; load does not read this key into a field.
     */
    public static boolean isSharingWanted(Context context)
    {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("sharingWanted", false);
    }

    public static void setSharingWanted(Context context, boolean active)
    {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("sharingWanted", active).apply();
    }

    /**
     * With firstNonZero set, a zero drawn for the first digit is redrawn from 1 to 9, so the
     * result never starts with zero.
     */
    private static String generateDigits(int count, boolean firstNonZero)
    {
        StringBuilder value = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            int digit = RANDOM.nextInt(10);
            if (i == 0 && firstNonZero && digit == 0) {
                digit = 1 + RANDOM.nextInt(9);
            }
            value.append((char) ('0' + digit));
        }

        return value.toString();
    }
}
