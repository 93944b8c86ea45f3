/*
 * Checks AndroidPropertyStore's typed getters on values saved as text, its reading of string sets
 * from native sets and comma lists, and removal of keys on empty or null puts. JUnit builds a new
 * instance for each test, so each test gets its own store object over the same preferences name.
 */
package com.evbetia.player.app.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidPropertyStoreTest {

	AndroidPropertyStore store = new AndroidPropertyStore(RuntimeEnvironment.getApplication(), "t3_store_test");

	@Test
	public void typedGettersParseValuesSavedAsText() {
		store.putString("n", " 42 ");
		store.putString("flag", "TRUE");
		store.putString("empty", "");
		store.putString("big", "3000000000");
		store.putString("word", "ten");
		store.putLong("stored", 7L);

		// " 42 " is trimmed before parsing, so the long, int and float getters all give 42.
		assertEquals(42L, (long) store.getLong("n", 0L));
		assertEquals(42, (int) store.getInt("n", 0));
		assertEquals(42f, store.getFloat("n", 0f), 0f);
		assertTrue(store.getBoolean("flag", false));
		// Empty text falls back to the default given.
		assertEquals(5L, (long) store.getLong("empty", 5L));
		// A value put as a long reads back as text.
		assertEquals("7", store.getString("stored"));
		// "3000000000" is out of int range and "ten" is not a number; each throws a
		// RuntimeException whose message quotes the key.
		for (String key : new String[] {"big", "word"}) {
			try {
				store.getInt(key, 0);
				fail(key);
			} catch (RuntimeException expected) {
				assertTrue(expected.getMessage().contains("'" + key + "'"));
			}
		}
	}

	@Test
	public void stringSetsAndNullPutsRemove() {
		store.putStringSet("native", new HashSet<>(Arrays.asList("a", "b")));
		store.putString("joined", "00:30, 12:00,,");
		store.putString("blank", " ");

		assertEquals(new HashSet<>(Arrays.asList("a", "b")), store.getStringSet("native", null));
		// Text is split on commas, each part is trimmed, and empty parts are dropped: "00:30,
		// 12:00,," gives two entries.
		assertEquals(new HashSet<>(Arrays.asList("00:30", "12:00")), store.getStringSet("joined", null));
		// Blank text gives the default set.
		assertEquals(Collections.singleton("d"), store.getStringSet("blank", Collections.singleton("d")));

		// An empty set and a null string both remove the key, so contains is false and getString
		// gives null.
		store.putStringSet("native", Collections.<String>emptySet());
		store.putString("joined", null);
		assertFalse(store.contains("native"));
		assertFalse(store.contains("joined"));
		assertNull(store.getString("joined"));
	}
}
