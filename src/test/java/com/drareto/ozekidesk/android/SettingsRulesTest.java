/*
 * Checks the rules DeskSettings.load applies to a stored id and password, by writing raw values
 * into its shared preferences and loading them back. It also checks RemoteConnectionSettings: the
 * enabled transports in the user's order, which codecs count as enabled, the summary text, and how
 * fromJson repairs damaged or missing data.
 */
package com.drareto.ozekidesk.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * This writes straight to the preferences, skipping DeskSettings' own checks. commit is
     * synchronous, so the next load sees the values.
     */
    private void store(String id, String password) {
        context.getSharedPreferences("drareto_desk", Context.MODE_PRIVATE).edit()
                .putString("id", id).putString("password", password).commit();
    }

    @Test
    public void idMustBeNineDigitsAndAReplacementIsSaved() {
        // Each bad id fails in one way: eight digits, dashes, ten digits, or a letter.
        for (String bad : new String[] {"12345678", "123-456-789", "1234567890", "12345678a"}) {
            store(bad, "secret1");
            String id = DeskSettings.load(context).id;
            assertTrue(bad + " -> " + id, id.matches("[0-9]{9}"));
            // Loading a second time gives the same id, which shows the replacement was saved
            // rather than made anew on each load.
            assertEquals(id, DeskSettings.load(context).id);
        }
        // A leading zero is kept, because the id is checked as a string of nine digits, not as a
        // number.
        store("012345678", "secret1");
        assertEquals("012345678", DeskSettings.load(context).id);

        // Spaces and dashes are removed and nine digits are grouped 3-3-3; four digits come back
        // ungrouped as "1234".
        assertEquals("123-456-789", DeskSettings.formatRemoteId(" 123 456-789 "));
        assertEquals("1234", DeskSettings.formatRemoteId("12-34"));
        assertEquals("", DeskSettings.formatRemoteId(null));
    }

    @Test
    public void passwordOfSixToTwentyCharsIsKeptOtherwiseRegeneratedAndSaved() {
        // The bounds themselves, 6 and 20 characters, are valid.
        for (String good : new String[] {"aaaaaa", "12345678901234567890"}) {
            store("123456789", good);
            assertEquals(good, DeskSettings.load(context).password);
        }
        // An empty password, 5 characters and 21 characters are each replaced by an 8-character
        // password with at least one letter and one digit.
        for (String bad : new String[] {"", "abcde", "123456789012345678901"}) {
            store("123456789", bad);
            String generated = DeskSettings.load(context).password;
            assertEquals(8, generated.length());
            assertTrue(generated, generated.matches(".*[A-Za-z].*") && generated.matches(".*[0-9].*"));
            assertEquals(generated, DeskSettings.load(context).password);
        }

        DeskSettings.savePassword(context, "changed-1");
        assertEquals("changed-1", DeskSettings.load(context).password);

        DeskSettings settings = DeskSettings.load(context);
        settings.password = "short";
        // normalize applies the same password rule to the object in memory, without loading.
        settings.normalize();
        assertTrue(DeskSettings.isValidPassword(settings.password));
        assertNotEquals("short", settings.password);
    }

    @Test
    public void enabledTransportsFollowTheUsersOrder() {
        RemoteConnectionSettings settings = new RemoteConnectionSettings();
        // By default, the order is 0 to 3 with all four transports enabled.
        assertEquals(Arrays.asList(0, 1, 2, 3), settings.enabledTransportsInOrder());
        settings.transportOrder = new int[] {3, 0, 1, 2};
        settings.transportsEnabled[RemoteConnectionSettings.TRANSPORT_DIRECT_LAN] = false;
        // With the order 3, 0, 1, 2 and transport 0 (DIRECT_LAN) off, only 3, 1, 2 remain, still
        // in the user's order.
        assertEquals(Arrays.asList(3, 1, 2), settings.enabledTransportsInOrder());
        // Indices outside 0 to 3 count as disabled rather than throwing.
        assertFalse(settings.isTransportEnabled(-1));
        assertFalse(settings.isTransportEnabled(4));

        settings.codecAv1 = false;
        settings.codecVp9 = false;
        settings.codecH264 = false;
        // JPEG does not add to enabledCodecCount: with AV1, VP9 and H264 off, the count is 1, and
        // the summary below names only VP8.
        assertTrue(settings.isCodecEnabled(0)); // JPEG is always available
        assertFalse(settings.isCodecEnabled(1));
        assertTrue(settings.isCodecEnabled(3));
        assertFalse(settings.isCodecEnabled(5));
        assertEquals(1, settings.enabledCodecCount());
        settings.transportsEnabled = new boolean[] {false, false, false, true};
        // Only transport 3 is enabled, and the summary names it Relay; the parts are separated by
        // two spaces, a bullet and two spaces.
        assertEquals("Transport: Relay  \u2022  Codecs: VP8", settings.summary());
    }

    @Test
    public void jsonRoundTripsAndRepairsDamagedData() throws Exception {
        RemoteConnectionSettings original = new RemoteConnectionSettings();
        original.transportOrder = new int[] {2, 3, 1, 0};
        original.transportsEnabled = new boolean[] {true, false, true, false};
        original.codecVp9 = false;
        original.codecH264 = false;
        RemoteConnectionSettings back =
                RemoteConnectionSettings.fromJson(new JSONObject(original.toJson().toString()));
        assertArrayEquals(original.transportOrder, back.transportOrder);
        assertArrayEquals(original.transportsEnabled, back.transportsEnabled);
        assertEquals(Arrays.asList(true, false, true, false),
                Arrays.asList(back.codecAv1, back.codecVp9, back.codecVp8, back.codecH264));

        JSONObject damaged = new JSONObject()
                .put("TransportOrder", new JSONArray("[2,2,7,0]"))
                .put("TransportsEnabled", new JSONArray("[false,false,false]"))
                .put("CodecAv1", false);
        RemoteConnectionSettings repaired = RemoteConnectionSettings.fromJson(damaged);
        // The duplicate 2 and the out-of-range 7 are dropped, which keeps 2 and 0. The missing 1
        // and 3 are then added in ascending order, giving 2, 0, 1, 3.
        assertArrayEquals(new int[] {2, 0, 1, 3}, repaired.transportOrder);
        // A three-entry array with nothing enabled comes back as four entries, all enabled.
        assertArrayEquals(new boolean[] {true, true, true, true}, repaired.transportsEnabled);
        assertFalse(repaired.codecAv1);
        // Codec keys missing from the JSON default to true.
        assertTrue(repaired.codecVp9);

        // A null object yields default settings.
        RemoteConnectionSettings defaults = RemoteConnectionSettings.fromJson(null);
        assertArrayEquals(new int[] {0, 1, 2, 3}, defaults.transportOrder);
    }
}
