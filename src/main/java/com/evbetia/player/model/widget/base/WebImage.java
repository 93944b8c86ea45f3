package com.evbetia.player.model.widget.base;

/**
 * A WebMedia subclass typed on itself; both constructors, with or without a cache id, pass their
 * arguments straight to the superclass.
 */
public class WebImage extends WebMedia<WebImage> {

    public WebImage(String displayLabel, CharSequence url, String cachePrefix) {
        super(displayLabel, url, cachePrefix);
    }

    public WebImage(String displayLabel, CharSequence url, String cachePrefix, String cacheId) {
        super(displayLabel, url, cachePrefix, cacheId);
    }

}
