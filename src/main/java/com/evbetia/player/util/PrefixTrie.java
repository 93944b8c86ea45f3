package com.evbetia.player.util;

import java.util.Map;

import org.trie4j.patricia.MapPatriciaTrie;

public class PrefixTrie<T> {

    MapPatriciaTrie<T> prefixTree = new MapPatriciaTrie<>();

    public PrefixTrie(Map<String, T> prefixes) {
        for (Map.Entry<String, T> e : prefixes.entrySet()) {
            prefixTree.insert(e.getKey(), e.getValue());
        }
    }

    /**
     * Returns the value of the longest inserted key that prefixes word, or null if none. With keys
     * "a" and "ab", "abc" gives the value of "ab".
     */
    public T maxPrefix(String word) {
        // The matching keys come shortest first, so the last one is the longest.
        T result = null;
        for (Map.Entry<String, T> e : prefixTree.commonPrefixSearchEntries(word)) {
            result = e.getValue();
        }
        return result;
    }

}
