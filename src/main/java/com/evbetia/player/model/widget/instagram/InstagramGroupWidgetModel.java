/*
 * Group widget that shows Instagram photos chosen either by tag or by user. init runs once: it
 * creates an InstagramApi, builds the request URL and installs an update handler that caches the
 * reply under a per-widget prefix. On success the handler passes the body to updateMedia, which
 * parses it under a cache read lock and hands the items to the base class through
 * updateMediaWidgets. Tag mode asks for 200 recent items and filters them locally, while user mode
 * asks for only maxEntries.
 */
package com.evbetia.player.model.widget.instagram;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.base.SocialMediaGroupWidgetModel;
import com.evbetia.player.util.TimeProvider;

import java.util.List;

public class InstagramGroupWidgetModel extends SocialMediaGroupWidgetModel<InstagramGroupWidgetModel> {

    @Expose
    protected String userId;

    @Expose
    protected String userName;

    @Expose
    protected String tag;

    @Expose
    protected InstagramTokenData tokenData = null;

    long lastUpdateTime = 0;

    String cacheName;

    InstagramApi instagram;

    private String _genCachePrefix;


    public InstagramGroupWidgetModel() {
        // Sets the default sort before Gson or init can change it.
        orderBy = InstagramApi.PHOTOS_ORDER_BY_MODIFIED;
    }

    @Override
    public void init(int order) {
        // Guarded so a second init does not create another API object or handler.
        if (!isInitialized()) {
            super.init(order);

            if (!isValid()) {
                appContext.getLogger().error(this, "no valid instagram data");
            } else {
                instagram = new InstagramApi(appContext, tokenData);

                String url = getUrl();

                // A null URL means getUrl already dispatched a failure, so no handler is
                // installed.
                if (getUpdateHandler() == null && url != null) {
                    String cachePrefix = getCachePrefix();
                    cacheName = cachePrefix + "photolist.json";
                    InstagramUpdateHandler photoHandler = new InstagramUpdateHandler(this, url, cacheName);
                    setUpdateHandler(photoHandler);
                    setUpdateInterval(getReloadIntervalMs());
                }
            }
        }
    }

    @Override
    protected String getLabelPrefix() {
        return "Instagram";
    }

    /**
     * Built once and reused; tag mode takes precedence when both tag and userId are set. Example:
     * widget id 7 with userId "42" gives "instagram/7.user.42/".
     */
    @Override
    protected String getCachePrefix() {
        if(_genCachePrefix == null) {
            StringBuilder name = new StringBuilder("instagram/");
            name.append(getWidgetId());

            if (isByTag()) {
                name.append(".tag.");
                name.append(HttpBinaryUpdateHandler.createShortASCIICacheName(tag));
            } else {
                name.append(".user.");
                name.append(this.userId);
            }

            name.append("/");
            _genCachePrefix = name.toString();
        }

        return _genCachePrefix;
    }

    static class InstagramUpdateHandler extends HttpUpdateHandler<InstagramGroupWidgetModel> {

        public InstagramUpdateHandler(InstagramGroupWidgetModel model, String url, String cacheName) {
            super(model, url, cacheName);
        }

        @Override
        protected void onLoadSuccess(String rawContent) throws UpdateException {
            getModel().updateMedia(rawContent);
        }
    }

    private void updateMedia(String content) {
        if (!isTerminated()) {
            // parsePhotos returns null when parsing fails, and that null is still passed to
            // updateMediaWidgets.
            List<ISocialData> items = parsePhotos(content);
            updateMediaWidgets(items);
        }
    }

    private List<ISocialData> parsePhotos(String content) {
        // The read lock is released in finally whether parsing succeeds or throws.
        AppContext.getInstance().getCacheManager().lockRead(cacheName);

        try {
            // maxDays 2 gives now minus 172800000 ms; maxDays 0 gives 0, which turns the date
            // filter off.
            Long minDate = maxDays > 0 ? TimeProvider.currentTimeMillis() - maxDays*24L*60L*60L*1000L : 0L;
            return instagram.parsePhotoResults(content, maxEntries, minDate, tag);
        } catch (Throwable ex) {
            String err = "error parsing Instagram result";
            logError(err, ex);
            dispatchFailure(err, ex);
            return null;
        } finally {
            AppContext.getInstance().getCacheManager().unlockRead(cacheName);
        }
    }

    private String getUrl() {
        String url;

        if (isByTag()) {
            // Asks for 200 items because the tag filter runs locally on the reply and would
            // otherwise leave few matches.
            url = instagram.getRecentUserMediaUrl(tag, 200);
        }
        else
            if (isByUser()) {
                url = instagram.getRecentUserMediaUrl(null, maxEntries);
            } else {
                Exception ex = new Exception("bad instagram data, no tag or user");
                dispatchFailure(ex.getMessage(), ex);
                url = null;
            }

        return url;
    }

    public boolean isByTag() {
        return tag != null;
    }

    public boolean isByUser() {
        return userId != null;
    }

    /**
     * Valid when either tag or userId is non-null; token validity is not checked here.
     */
    public boolean isValid() {
        return isByTag() || isByUser();
    }

}
