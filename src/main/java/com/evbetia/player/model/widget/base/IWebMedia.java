/*
 * Exposes a media URL and a list of cache names.
 */
package com.evbetia.player.model.widget.base;

import java.util.List;

public interface IWebMedia {

    CharSequence getUrl();
    List<String> getCacheNames();
}
