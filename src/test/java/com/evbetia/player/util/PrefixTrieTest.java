/*
 * Checks that maxPrefix gives the value of the longest inserted key that starts the query, and
 * null when no key does.
 */
package com.evbetia.player.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class PrefixTrieTest {

	@Test
	public void maxPrefixGivesTheLongestInsertedPrefix() {
		Map<String, Integer> prefixes = new HashMap<>();
		prefixes.put("a", 1);
		prefixes.put("ab", 2);
		prefixes.put("abd", 3);
		PrefixTrie<Integer> trie = new PrefixTrie<>(prefixes);

		// "abc" starts with "a" and "ab" but not "abd", so 2 wins over 1.
		assertEquals(Integer.valueOf(2), trie.maxPrefix("abc"));
		assertEquals(Integer.valueOf(3), trie.maxPrefix("abd"));
		assertNull(trie.maxPrefix("ba"));
	}
}
