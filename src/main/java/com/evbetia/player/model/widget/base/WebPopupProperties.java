package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;

/**
 * Web page popup opened by a touch action.
 */
public class WebPopupProperties {

    /**
     * Title bar shown above the page.
     */
    public static class TitleBar {
        /** RGB color of the bar, black when null */
        @Expose
        public Integer color;
        @Expose
        public String caption;
        @Expose
        public boolean closeButton;
    }

    @Expose
    public String url;
    /** seconds after which the popup closes by itself, null for never */
    @Expose
    public Number dismissDelay;
    /** no title bar when null */
    @Expose
    public TitleBar titleBar;
}
