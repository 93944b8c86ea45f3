/*
 * Gson-mapped body of a composite item's content: duration, keys, media references and the root
 * widget tree. setup must run before preload or init, because it hands the parent item, screen,
 * playlist key, content key and media references to the widget tree. setup, init, preload and
 * getCreativeSkipReason need a non-null contentObject, while markAccessed and getDownloadStatus do
 * nothing when it is null.
 */
package com.evbetia.player.model.item;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.model.ScreenModel;
import com.evbetia.player.model.widget.RootWidgetModel;

import java.util.ArrayList;
import java.util.List;

public class CompositeItemContent {
    @Expose
    public int duration;

    @Expose
    public String content;

    @Expose
    public long modifiedDate;

    @Expose
    public String key;

    @Expose
    public volatile RootWidgetModel contentObject;

    @Expose
    public List<String> mediaReferences = new ArrayList<String>();

    /**
     * Kept from setup along with screen; both stay null until setup runs.
     */
    String playlistKey;

    ScreenModel screen;

    public void setup(CompositeItem parentItem, ScreenModel screen, String playlistKey) {
        this.playlistKey = playlistKey;
        this.screen = screen;

        // Passes the content key and media references taken from the parsed JSON.
        contentObject.setup(parentItem, screen, playlistKey, key, mediaReferences );
    }

    public void init(final int order) {
        contentObject.init(order);
    }

    public void preload(int order) {
        contentObject.preload(order);
    }

    public void markAccessed() {
        if (contentObject != null) {
            contentObject.markAccessed();
        }
    }

    public void getDownloadStatus(DownloadStatusSnapshot downloadStatusSnapshot) {
        if (contentObject != null) {
            contentObject.getDownloadStatus(downloadStatusSnapshot);
        }
    }

    public String getCreativeSkipReason() {
        return contentObject.getCreativeSkipReason();
    }
}
