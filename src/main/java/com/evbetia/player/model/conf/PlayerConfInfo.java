/*
 * Holds a configuration's key, name and modification timestamp. It is built either by parsing a
 * compact string such as key:"…",name:"…",modified:"…" or from the three values, in which case the
 * same string form is composed and kept. Equality and hashing use only key and modified, so two
 * infos that differ only in name compare equal. isSameId and isNewerThan let callers compare two
 * versions of a configuration.
 */
package com.evbetia.player.model.conf;

import com.google.common.base.Objects;
import com.google.common.base.Splitter;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Immutable VO for configuration info
 */
public class PlayerConfInfo {
    /**
     * Any of these can be null: parsing leaves absent entries null, and blank input leaves all of
     * them null.
     */
    final String key;
    final Long modified;
    final String name;

    /**
     * Parse configuration info from string format:
     * <code>key:"55603999",name:"Blank Conf",modified:"1420059957000"</code>
     *
     * @param infoData configuration string data
     */
    public PlayerConfInfo(String infoData) {
        String key = null;
        String name = null;
        Long modified = null;
        if (!StringUtils.isBlank(infoData)) {
            try {
                // Keeps the string exactly as given, not a re-encoded form.
                this.infoData = infoData;
                CharSequence infoVal = infoData;
                // Strips the closing quote, because splitting on "\"," leaves the last value still
                // ending in a quote; e.g. key:"5",modified:"10" becomes key:"5",modified:"10,
                // which splits into key→5 and modified→10.
                if (infoData.charAt(infoData.length() - 1) == '\"') {
                    infoVal = infoData.substring(0, infoData.length() - 1);
                }
                // Splitter throws IllegalArgumentException when an entry lacks the :" separator or
                // a key repeats; that lands in the catch below.
                Map<String, String> values = Splitter.on("\",").
                                withKeyValueSeparator(":\"").
                                split(infoVal);

                key = values.get("key");
                name = values.get("name");

                final String modifiedStr = values.get("modified");

                // An empty modified value, as written by the composing constructor for a null
                // timestamp, maps back to null instead of failing parseLong.
                if (!StringUtils.isBlank(modifiedStr)) {
                    modified = Long.parseLong(modifiedStr);
                }
            } catch (Throwable ex) {
                // Every parse failure, including a non-numeric modified, surfaces as one
                // RuntimeException that carries the offending input.
                throw new RuntimeException("bad configuration: " + infoData + ", error: " + ex, ex);
            }
        } else {
            this.infoData = null;
        }

        this.key = key;
        this.modified = modified;
        this.name = name;
    }

    /**
     * Compose full configuration info object
     *
     * @param key      configuration key
     * @param name     configuration name
     * @param modified configuration last update timestamp
     */
    public PlayerConfInfo(String key, String name, Long modified) {
        super();
        this.name = name;
        this.modified = modified;
        // A blank key drops both key and infoData, but name and modified are still kept.
        if (!StringUtils.isBlank(key)) {
            this.key = key;

            StringBuilder infoDataStr = new StringBuilder();
            infoDataStr.append("key:\"").append(key).append("\",name:\"");
            // Quotes in the name become apostrophes so the composed string splits correctly when
            // fed back to the parsing constructor; a null name is written as an empty value.
            infoDataStr.append(name != null ? name.replace("\"", "'") : "").append("\",modified:\"").
                    append(modified == null ? "" : modified).append("\"");

            this.infoData = infoDataStr.toString();
        } else {
            this.key = null;
            this.infoData = null;
        }
    }

    /**
     * Get original data string
     */
    public String getInfoData() {
        return infoData;
    }

    final String infoData;

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        // Falls back from name to key to an empty string, so it never returns null.
        return name != null ? name : (key != null ? key : "");
    }

    public Long getModified() {
        return modified;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (o instanceof PlayerConfInfo) {
            final PlayerConfInfo other = (PlayerConfInfo) o;

            // Name is ignored here, matching hashCode, which also uses only key and modified.
            if (StringUtils.equals(key, other.key) && Objects.equal(modified, other.modified)) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key, modified);
    }

    /**
     * Compare two configurations, which has same identifier.
     *
     * @param conf configuration to compare
     * @return true if this configuration is newer, false otherwise
     */
    public boolean isNewerThan(PlayerConfInfo conf) {
        // True only when this has a timestamp and the other has none or a smaller one; equal
        // timestamps give false, and a null timestamp here always gives false. conf must not be
        // null.
        boolean result = true;

        if (modified != null) {
            if (conf.modified == null || modified > conf.modified) {
                result = true;
            } else {
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Compare two configurations id equality.
     *
     * @param conf configuration to compare
     * @return true if this configurations equals
     */
    public boolean isSameId(PlayerConfInfo conf) {
        // Two null keys count as the same id.
        return StringUtils.equals(key, conf.key);
    }

}
