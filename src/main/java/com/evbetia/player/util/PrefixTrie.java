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
        return prefixTree.lookupMaxPrefixValue(word);
    }

}
