/*
 * Turns tweets into entries of a rolling text widget. init builds a TwitterAuthRequest from the
 * token, query and entry count, wraps it in an HttpSource and an HttpBinaryUpdateHandler, and
 * schedules reloads every reloadInterval minutes. After each successful load, TwitterUpdateHandler
 * calls updateTwitter. updateTwitter reads the tweets through the request with the same cache
 * name, maps each one to a TextEntryData, and dispatches a content update only when the new list
 * differs from the current one. A failed read is logged and dispatched as a failure, and the
 * current entries are kept.
 */
package com.evbetia.player.model.widget.twitter;

import com.evbetia.player.model.ModelUpdateInfo;
import com.google.gson.annotations.Expose;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpSource;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.update.validators.JsonHttpResponseValidator;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.base.SocialMessageFormat;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.model.widget.base.rollingtext.RollingTextWidgetModel;
import com.evbetia.player.model.widget.base.rollingtext.TextEntryData;
import com.evbetia.player.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;

/**
 * Rolling text of recent tweets: the tweets matching query, or the token user's timeline when no
 * query is set. Each tweet gives one entry titled with the user's screen name.
 */
public class TwitterScrollWidgetModel extends RollingTextWidgetModel<TwitterScrollWidgetModel> {

    /**
     * Runs after every successful load, whatever the isFromCache flags say, and leaves the parsing
     * to the model.
     */
    public static class TwitterUpdateHandler implements HttpBinaryUpdateHandler.IOnLoadSuccessHandler<TwitterScrollWidgetModel> {

        @Override
        public void onLoadSuccess(HttpBinaryUpdateHandler<TwitterScrollWidgetModel> binaryHandler, boolean isFromCache, boolean isFromCacheAfterFail) throws UpdateException {
            binaryHandler.getModel().updateTwitter();
        }
    }

    @Expose
    String query;
    @Expose
    TwitterTokenData tokenData;
    /**
     * Tweets shown; 0 or less means 10.
     */
    @Expose
    int maxEntryCount;
    /**
     * Minutes between reloads.
     */
    @Expose
    int reloadInterval;
    @Expose
    SocialMessageFormat messageFormat;

    /**
     * Built in init together with source and cacheName; loadTwitter reads the tweets through it.
     */
    TwitterAuthRequest request;
    CharSequence source;
    String cacheName = null;
    List<TextEntryData> textEntries = CollectionsUtil.newArrayList();

    @Override
    protected TextFormatData.IContentFormatter getEntryTextFormatter() {
        return messageFormat;
    }

    public synchronized List<TextEntryData> getEntries() {
        return textEntries;
    }

    /**
     * Entries are replaced and content is re-prepared only when the new list differs; the result
     * tells whether to dispatch an update.
     */
    private boolean setEntries(List<TextEntryData> entries) {
        // List.equals compares element by element, so this depends on TextEntryData's equals; when
        // the first load returns no tweets, it equals the empty initial list and counts as
        // unchanged.
        boolean changed = !ObjectUtils.equals(getEntries(), entries);
        if (changed) {
            textEntries = entries;
            prepareContent(entries, true);
        }
        return changed;
    }

    @Override
    public void init(int order) {
        super.init(order);
        // Runs only when no handler is set yet, so a repeated init does not build a second request
        // or handler.
        if (getUpdateHandler() == null) {
            request = TwitterAuthRequest.create(appContext, tokenData, query, getMaxCount());
            source = new HttpSource(request.getUrl(), request);
            cacheName = "twitter." + HttpBinaryUpdateHandler.createCacheName(source.toString());
            HttpBinaryUpdateHandler<TwitterScrollWidgetModel> twitterHandler = new HttpBinaryUpdateHandler<TwitterScrollWidgetModel>(this, source, cacheName, true, new JsonHttpResponseValidator(null));
            setUpdateHandler(twitterHandler);
            setUpdateInterval(getReloadIntervalMs());
            twitterHandler.setOnLoadSuccessHandler(new TwitterUpdateHandler());
            twitterHandler.setRetryDownloadsEnabled(false);
        }
    }

    private int getMaxCount() {
        // For example, 0 or -5 gives 10 and 25 gives 25; there is no upper bound here.
        return maxEntryCount > 0 ? maxEntryCount : 10;
    }

    private int getReloadIntervalMs() {
        // For example, 5 minutes gives 300000 ms and 0 gives 0; the int result fits for up to
        // 35791 minutes.
        return reloadInterval * 60 * 1000;
    }

    private void updateTwitter() {
        List<TextEntryData> entries = loadTwitter();
        // A null list means the failure was already reported; it still reaches the debug "not
        // changed" message.
        if (entries != null && setEntries(entries)) {
            dispatchUpdate(ModelUpdateInfo.UPDATE_CONTENT);
        } else if (isLogDebug()) {
            logDebug("twitter '" + source + "' not changed");
        }
    }

    /**
     * A failure is logged, dispatched and gives null.
     */
    private List<TextEntryData> loadTwitter() {
        List<ISocialData> tweets;
        try {
            logDebug("parsing twitter from " + source);
            tweets = request.readTweets(cacheName, getMaxCount(), getRoot().getSocialAuditType());
        } catch (Throwable ex) {
            logError("error parsing twitter", ex);
            dispatchFailure("error parsing twitter", ex);
            return null;
        }
        List<TextEntryData> entries = new ArrayList<TextEntryData>(tweets.size());
        for (ISocialData tweet : tweets) {
            TextEntryData entry = new TextEntryData();
            entry.id = tweet.getId();
            // getDate is taken as milliseconds, as Date(long) expects.
            entry.date = new Date(tweet.getDate());
            entry.title = tweet.getUserName();
            entry.text = tweet.getText();
            entries.add(entry);
        }
        return entries;
    }
}
