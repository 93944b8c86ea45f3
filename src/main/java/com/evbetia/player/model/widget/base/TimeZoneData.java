package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;

/**
 * Time zone selected for a clock or countdown.
 */
public class TimeZoneData {
    /**
     * Time zone id, e.g. "Europe/Prague"; null means the device zone.
     */
    @Expose
    public String name;
}
