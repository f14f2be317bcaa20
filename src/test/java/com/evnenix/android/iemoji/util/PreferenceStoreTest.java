/*
 * Checks that PreferenceStore returns typed values exactly as stored, or else the given default,
 * and that it refuses types SharedPreferences cannot hold.
 */
package com.evnenix.android.iemoji.util;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {

    @Test
    public void typedValuesComeBackAsPutOtherwiseTheDefault() {
        PreferenceStore store = PreferenceStore.Companion.getInstance();
        // 5 000 000 000 is beyond the int range, so a long stored as an int would come back
        // changed.
        store.put("test_long", 5_000_000_000L);
        store.put("test_string", "v2.1.6");
        store.put("test_int", 7);
        store.put("test_boolean", true);
        store.put("test_float", 1.5f);
        assertEquals(Long.valueOf(5_000_000_000L), store.get("test_long", 0L));
        assertEquals("v2.1.6", store.get("test_string", ""));
        assertEquals(Integer.valueOf(7), store.get("test_int", 0));
        assertEquals(Boolean.TRUE, store.get("test_boolean", false));
        assertEquals(Float.valueOf(1.5f), store.get("test_float", 0f));
        assertTrue(store.contains("test_int"));
        assertFalse(store.contains("test_missing"));
        // A missing key returns the default that was passed, here 3.
        assertEquals(Integer.valueOf(3), store.get("test_missing", 3));

        // Types SharedPreferences cannot hold are refused both ways.
        assertThrows(IllegalArgumentException.class, () -> store.put("test_double", 1.0));
        assertThrows(IllegalArgumentException.class, () -> store.get("test_double", 1.0));
        assertFalse(store.contains("test_double"));
    }
}
