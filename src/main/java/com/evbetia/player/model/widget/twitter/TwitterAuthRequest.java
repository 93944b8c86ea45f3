package com.evbetia.player.model.widget.twitter;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.base.OAuthParamBuilder;
import com.evbetia.player.model.update.IHttpConnHandler;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.base.SocialAudit;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * A Twitter API request signed with OAuth 1.0. The Authorization header is built per connection by
 * OAuthParamBuilder from the widget token and the OAuth client data of the app's conf entries.
 */
public class TwitterAuthRequest extends TwitterApi.TwitterRequest implements IHttpConnHandler {

    /**
     * Conf entries holding the Twitter OAuth client data. This code base ships none, so signing
     * fails with "no cid data" until they are supplied.
     */
    private static final int[] CLIENT_KEYS = new int[0];

    final IAppContext appContext;
    TwitterTokenData tokenData;
    OAuthParamBuilder oauthBuilder;

    public TwitterAuthRequest(IAppContext appContext) {
        this.appContext = appContext;
    }

    /**
     * A non-blank query searches recent tweets; otherwise the token user's own timeline is read.
     */
    public static TwitterAuthRequest create(IAppContext appContext, TwitterTokenData tokenData, String query, int maxCount) {
        TwitterAuthRequest request = new TwitterAuthRequest(appContext);
        if (StringUtils.isBlank(query)) {
            new TwitterApi().getUserTimeline(maxCount, request);
        } else {
            new TwitterApi().search(query, maxCount, request);
        }
        request.initToken(tokenData);
        return request;
    }

    /**
     * Parses the cached response of this request while holding the cache read lock, and drops the
     * tweets the social audit does not allow.
     */
    public List<ISocialData> readTweets(String cacheName, int maxCount, String socialAuditType) throws IOException {
        IContentCacheManager cacheManager = appContext.getCacheManager();
        cacheManager.lockRead(cacheName);
        try {
            return SocialAudit.removeUnplayable(parseResult(cacheManager.getCachedFile(cacheName), maxCount), maxCount, socialAuditType);
        } finally {
            cacheManager.unlockRead(cacheName);
        }
    }

    @Override
    public void initToken(TwitterTokenData widgetTokenData) {
        this.tokenData = widgetTokenData;
        this.oauthBuilder = new OAuthParamBuilder(appContext, CLIENT_KEYS, null);
    }

    @Override
    public void getRequestHeaders(IAppContext appContext, TwitterTokenData widgetTokenData, Map<String, String> headers) {
        try {
            headers.put(OAuthParamBuilder.WWW_AUTH_RESP, oauthBuilder.buildOAuthHeader(getUrl(), widgetTokenData.token));
        } catch (Exception ex) {
            throw new IllegalStateException("can't sign twitter request", ex);
        }
    }

    @Override
    public void initConnection(HttpURLConnection connection) throws IOException {
        Map<String, String> headers = new HashMap<String, String>();
        getRequestHeaders(appContext, tokenData, headers);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
    }

    @Override
    public boolean onResponse(HttpURLConnection connection) throws IOException {
        return false;
    }
}
