/*
 * Holds a screen's key and name and builds display labels that shorten keys of five or more
 * characters, for example "abcdefgh" to "ab..fgh".
 */
package com.evbetia.player.app.service.content;

import com.google.gson.annotations.Expose;

public class ScreenEntity {
    @Expose
    public String key;
    @Expose
    public String name;

    public static String getKeyLabel(String key) {
        return (key.length() >= 5) ? key.substring(0, 2) + ".." + key.substring(key.length() - 3, key.length()) : key;
    }

    public String getLabel() {
        return name + " (" + getKeyLabel() + ")";
    }

    public String getKeyLabel() {
        return getKeyLabel(key);
    }

    @Override
    public String toString() {
        return getLabel();
    }
}
