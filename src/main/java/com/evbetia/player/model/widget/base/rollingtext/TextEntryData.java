/*
 * Holds one rolling-text entry with id, title, text and date. Its equality compares only id and
 * date when this entry has both a non-empty id and a date. Otherwise it compares all four fields
 * null-safely.
 */
package com.evbetia.player.model.widget.base.rollingtext;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;

import java.util.Date;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class TextEntryData extends ModelData {
    @Expose
    public String id;
    @Expose
    public String title;
    @Expose
    public String text;
    @Expose
    public Date date;

    @Override
    public boolean equals(Object o) {
        boolean isEqual = false;
        // Requires the exact same class, so a subclass instance never equals a TextEntryData.
        if (o != null && o.getClass().equals(getClass())) {
            final TextEntryData d = (TextEntryData) o;
            // For example, two entries with id "a" and the same date are equal even when their
            // titles differ.
            if (!StringUtils.isEmpty(this.id) && this.date != null) {
                isEqual = this.id.equals(d.id)
                        && this.date.equals(d.date);
            }
            else {
                isEqual = ObjectUtils.equals(this.id, d.id)
                        && ObjectUtils.equals(this.date, d.date)
                        && ObjectUtils.equals(this.title, d.title)
                        && ObjectUtils.equals(this.text, d.text);
            }
        }
        return (isEqual);
    }
    
    
}
