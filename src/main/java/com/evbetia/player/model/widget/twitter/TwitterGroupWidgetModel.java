/*
 * Downloads recent tweets into the cache and turns them into entry widgets. init builds the signed
 * request, its HTTP source and a cache name, then installs an update handler that reloads on the
 * widget's reload interval. After each successful load, TwitterUpdateHandler calls updateTwitter,
 * which reads the cached response and hands the allowed tweets to updateMediaWidgets.
 */
package com.evbetia.player.model.widget.twitter;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpSource;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.update.validators.JsonHttpResponseValidator;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.base.SocialMediaGroupWidgetModel;

import java.util.List;

/**
 * Group widget showing recent tweets, the ones matching query or else the token user's timeline.
 * Each tweet becomes a clone of the social item template.
 */
public class TwitterGroupWidgetModel extends SocialMediaGroupWidgetModel<TwitterGroupWidgetModel> {

    public static class TwitterUpdateHandler implements HttpBinaryUpdateHandler.IOnLoadSuccessHandler<TwitterGroupWidgetModel> {

        @Override
        public void onLoadSuccess(HttpBinaryUpdateHandler<TwitterGroupWidgetModel> binaryHandler, boolean isFromCache, boolean isFromCacheAfterFail) throws UpdateException {
            binaryHandler.getModel().updateTwitter();
        }
    }

    @Expose
    protected String query;

    @Expose
    protected TwitterTokenData tokenData;

    TwitterAuthRequest request;
    CharSequence source;
    String cacheName = null;
    private String _genCachePrefix;

    @Override
    public void init(int order) {
        // Setup runs only while no handler is installed, so a later init call skips both the
        // request setup and super.init.
        if (getUpdateHandler() == null) {
            request = TwitterAuthRequest.create(appContext, tokenData, query, getMaxCount());
            source = new HttpSource(request.getUrl(), request);
            // The name is derived from the source text, so the same request always maps to the
            // same cache file.
            cacheName = "twitter." + HttpBinaryUpdateHandler.createCacheName(source.toString());
            // source is set before super.init, because getCachePrefix hashes it.
            super.init(order);
            HttpBinaryUpdateHandler<TwitterGroupWidgetModel> twitterHandler = new HttpBinaryUpdateHandler<TwitterGroupWidgetModel>(this, source, cacheName, true, new JsonHttpResponseValidator(null));
            setUpdateHandler(twitterHandler);
            setUpdateInterval(getReloadIntervalMs());
            twitterHandler.setOnLoadSuccessHandler(new TwitterUpdateHandler());
            // With retries off, a failed download waits for the next interval.
            twitterHandler.setRetryDownloadsEnabled(false);
        }
    }

    private int getMaxCount() {
        // For example, maxEntries 0 or less fetches 10 tweets, while 25 fetches 25.
        return getMaxEntries() > 0 ? getMaxEntries() : 10;
    }

    private void updateTwitter() {
        updateMediaWidgets(loadTwitter());
    }

    /**
     * A failure is logged, dispatched and gives null, which keeps the current items.
     */
    private List<ISocialData> loadTwitter() {
        try {
            logDebug("parsing twitter from " + source);
            // Needs a root, because the audit type comes from it.
            return request.readTweets(cacheName, getMaxCount(), getRoot().getSocialAuditType());
        } catch (Throwable ex) {
            logError("error parsing twitter", ex);
            dispatchFailure("error parsing twitter", ex);
            return null;
        }
    }

    @Override
    protected String getLabelPrefix() {
        return "Twitter";
    }

    @Override
    protected String getCachePrefix() {
        // Computed once on first use and kept, so later changes to the widget id or source don't
        // change the prefix.
        if (_genCachePrefix == null) {
            _genCachePrefix = "twitter/" + getWidgetId() + "." + HttpBinaryUpdateHandler.createCacheName(source.toString()) + "/";
        }
        return _genCachePrefix;
    }
}
