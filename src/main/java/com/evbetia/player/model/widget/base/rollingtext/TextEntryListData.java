/*
 * Holds the entries of a ticker; the getter replaces a null list with an empty one and keeps it,
 * so callers can iterate or add without null checks.
 */
package com.evbetia.player.model.widget.base.rollingtext;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * List of text entries of a ticker.
 */
public class TextEntryListData {
    @Expose
    private List<TextEntryData> entries = new ArrayList<TextEntryData>();

    /**
     * Never null.
     */
    public List<TextEntryData> getEntries() {
        if (entries == null) {
            entries = new ArrayList<TextEntryData>();
        }
        return entries;
    }
}
