/*
 * Keeps up to 50 saved remote-ID entries as one JSON array string in private shared preferences.
 * Every public method loads the whole list, changes it in memory and writes it all back through
 * save, so none of them keep state between calls. Callers may pass IDs with separators; they are
 * reduced to digits before lookup.
 */
package com.drareto.ozekidesk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;

/** Local store for remote IDs and their saved connection profiles. */
public final class RemoteIdStore {
    private static final String PREFS = "drareto_desk_client";
    private static final String KEY_ENTRIES = "remoteIdEntries";
    private static final int MAX_ENTRIES = 50;

    private RemoteIdStore() {}

    /**
     * Returns an empty or partial list instead of throwing when the stored text cannot be read.
     */
    public static List<RemoteIdEntry> load(Context context) {
        List<RemoteIdEntry> entries = new ArrayList<>();
        try {
            String raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ENTRIES, "");
            if (raw == null || raw.isEmpty()) return entries;
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                RemoteIdEntry entry = RemoteIdEntry.fromJson(array.optJSONObject(i));
                // Skips IDs that are not exactly nine digits and later copies of an ID, so the
                // first stored entry for an ID wins.
                if (entry.id.length() != 9 || findById(entries, entry.id) != null) continue;
                entries.add(entry);
                if (entries.size() >= MAX_ENTRIES) break;
            }
            // Sorting runs after the cap, so the 50 kept are the first 50 stored, then ordered by
            // last use.
            sortNewestFirst(entries);
        } catch (Exception ignored) {
        }
        return entries;
    }

    public static RemoteIdEntry find(Context context, String id) {
        String digits = digitsOnly(id);
        return findById(load(context), digits);
    }

    /**
     * Creates the entry if it is new, stamps the current time and moves it to the front; returns
     * null when the ID does not have the nine digits that load keeps.
     */
    public static RemoteIdEntry touch(Context context, String id, String password) {
        String digits = digitsOnly(id);
        if (digits.length() != 9) return null;
        List<RemoteIdEntry> entries = load(context);
        RemoteIdEntry entry = findById(entries, digits);
        if (entry == null) {
            entry = new RemoteIdEntry();
            entry.id = digits;
            entries.add(entry);
        }
        // A null or empty password keeps the one already saved.
        if (password != null && !password.isEmpty()) entry.password = password;
        entry.lastUsedMs = System.currentTimeMillis();
        entries.remove(entry);
        entries.add(0, entry);
        while (entries.size() > MAX_ENTRIES) entries.remove(entries.size() - 1);
        save(context, entries);
        return entry;
    }

    /**
     * Replaces an existing entry in its current position or puts a new one first; entries without
     * a nine-digit ID are ignored.
     */
    public static void upsert(Context context, RemoteIdEntry entry) {
        if (entry == null || entry.id.length() != 9) return;
        List<RemoteIdEntry> entries = load(context);
        RemoteIdEntry old = findById(entries, entry.id);
        if (old != null) {
            entries.set(entries.indexOf(old), entry);
        } else {
            entries.add(0, entry);
        }
        while (entries.size() > MAX_ENTRIES) entries.remove(entries.size() - 1);
        save(context, entries);
    }

    public static void remove(Context context, String id) {
        String digits = digitsOnly(id);
        List<RemoteIdEntry> entries = load(context);
        RemoteIdEntry old = findById(entries, digits);
        // Nothing is written when the ID is not stored.
        if (old == null) return;
        entries.remove(old);
        save(context, entries);
    }

    private static void save(Context context, List<RemoteIdEntry> entries) {
        try {
            JSONArray array = new JSONArray();
            for (RemoteIdEntry entry : entries) array.put(entry.toJson());
            // apply writes to disk asynchronously, while the in-memory preferences reflect the
            // change at once.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_ENTRIES, array.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    private static RemoteIdEntry findById(List<RemoteIdEntry> entries, String id) {
        // A null or empty ID never matches, so input with no digits finds nothing.
        if (id == null || id.isEmpty()) return null;
        for (RemoteIdEntry entry : entries) if (id.equals(entry.id)) return entry;
        return null;
    }

    private static void sortNewestFirst(List<RemoteIdEntry> entries) {
        // Sorts by lastUsedMs descending; the sort is stable, so entries with equal times keep
        // their stored order.
        Collections.sort(entries, new Comparator<RemoteIdEntry>() {
            @Override public int compare(RemoteIdEntry left, RemoteIdEntry right) {
                return Long.compare(right.lastUsedMs, left.lastUsedMs);
            }
        });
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
