/*
 * Holds one saved remote ID with its password, description, last-use time and connection settings,
 * and converts it to and from JSON. copy and the JSON round trip both carry the nested settings
 * object along with the plain fields.
 */
package com.drareto.ozekidesk.android;

import org.json.JSONObject;

/** One saved remote ID with its password and connection preferences. */
public final class RemoteIdEntry {
    public String id = "";
    public String password = "";
    public String description = "";
    public long lastUsedMs;
    public RemoteConnectionSettings settings = new RemoteConnectionSettings();

    public String displayId() {
        return DeskSettings.formatRemoteId(id);
    }

    /**
     * Settings are copied through their own copy, so editing the copy's transports or codecs
     * leaves this entry unchanged.
     */
    public RemoteIdEntry copy() {
        RemoteIdEntry copy = new RemoteIdEntry();
        copy.id = id;
        copy.password = password;
        copy.description = description;
        copy.lastUsedMs = lastUsedMs;
        copy.settings = settings.copy();
        return copy;
    }

    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("Id", id);
            json.put("Password", password);
            json.put("Description", description);
            json.put("LastUsedMs", lastUsedMs);
            json.put("Settings", settings.toJson());
            return json;
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    public static RemoteIdEntry fromJson(JSONObject json) {
        RemoteIdEntry entry = new RemoteIdEntry();
        if (json == null) return entry;
        // Stored IDs are reduced to digits, so "123 456 789" is read as "123456789".
        entry.id = digitsOnly(json.optString("Id", ""));
        entry.password = json.optString("Password", "");
        entry.description = json.optString("Description", "");
        entry.lastUsedMs = json.optLong("LastUsedMs", 0L);
        // A missing Settings object gives default settings, because
        // RemoteConnectionSettings.fromJson accepts null.
        entry.settings = RemoteConnectionSettings.fromJson(json.optJSONObject("Settings"));
        return entry;
    }

    private static String digitsOnly(String value) {
        if (value == null) return "";
        StringBuilder digits = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c >= '0' && c <= '9') digits.append(c);
        }
        return digits.toString();
    }
}
