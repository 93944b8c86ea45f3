/*
 * Media collection for FTP items that tells its iterator to use timeline durations, such as those
 * FtpVideo sets. Building items from URLs is refused: setUrls and createMediaItem both throw a
 * RuntimeException.
 */
package com.evbetia.player.model.widget.ftp;

import com.evbetia.player.model.widget.base.WebMediaCollection;
import com.evbetia.player.model.widget.base.WidgetModel;

import java.util.List;

public class FtpMediaCollection extends WebMediaCollection {

    public FtpMediaCollection(String prefix, String cachePrefix, int loadOrder, int defaultDuration) {
        super(prefix, cachePrefix, loadOrder, defaultDuration);
        super.getIterator().setUseTimelineDurations(true);
    }

    @Override
    public synchronized void setUrls(List<CharSequence> urls) {
        throw new RuntimeException("setUrls is not supported");
    }

    @Override
    protected WidgetModel<?> createMediaItem(CharSequence url) {
        throw new RuntimeException("createMediaItem(url) is not supported");
    }
}
