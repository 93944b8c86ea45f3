package com.evbetia.player.model.widget.base;

/**
 * Widget that shows one piece of a social entry (text, date, picture), set as render data.
 */
public interface IRenderTargetModel {

    /**
     * @param data         the piece of the entry to show, its type depends on the target
     * @param displayLabel label for logs and load info
     * @param cachePrefix  cache directory for downloaded data
     * @param id           id of the data, for cache names
     */
    void setRenderData(Object data, String displayLabel, String cachePrefix, String id);
}
