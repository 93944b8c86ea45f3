/*
 * Plain fields holding the settings for a touch action, each marked with Gson's @Expose so a Gson
 * instance that honours the annotation reads and writes it. The two booleans default to false, and
 * the other fields stay null when absent.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;

public class TouchData {
    @Expose(serialize = true, deserialize = true)
    public String action;
    @Expose(serialize = true, deserialize = true)
    public String targetSlideshowId;
    @Expose(serialize = true, deserialize = true)
    public String targetCreativeKey;
    @Expose(serialize = true, deserialize = true)
    public Long slideshowPauseDuration;
    @Expose(serialize = true, deserialize = true)
    public String aggregateClicksName;
    @Expose(serialize = true, deserialize = true)
    public WebPopupProperties webPopup;

    @Expose(serialize = true, deserialize = true)
    public boolean reportClicks = false;
    @Expose(serialize = true, deserialize = true)
    public boolean aggregateClicks = false;
}
