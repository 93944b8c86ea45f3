/*
 * Shows recent Instagram photos, picked by tag or by user, as a timed collection of SocialImage
 * children. init builds an InstagramApi and, if no handler is set yet, an InstagramUpdateHandler
 * that fetches the feed URL into a cached photo list. Each successful load calls updatePhotoUrls,
 * which parses the response and rebuilds the WebMediaCollection in media, reusing fully loaded
 * photos by id. Activation, access marking, loading state, retries and termination are passed on
 * to media, and each of those checks media for null, since media exists only after a valid init.
 */
package com.evbetia.player.model.widget.instagram;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.base.ISocialLayout;
import com.evbetia.player.model.widget.base.SocialImage;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.model.widget.base.WebMediaCollection;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.util.TimeProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class InstagramWidgetModel extends WidgetModel<InstagramWidgetModel> implements ISocialLayout {

	/**
	 * Placeholder in userLabelText that is replaced by each photo's user name, so a label of "by
	 * [user]" for user x becomes "by x".
	 */
	public static String USER_NAME_PATTERN= "[user]";

	@Expose
	public Integer maxEntries = 2;
	/**
	 * Age limit in days for photos; zero or less turns the limit off in parsePhotos.
	 */
	@Expose
	public Integer maxDays = 60;
	/**
	 * Seconds per photo; init multiplies by 1000, so 10 gives 10000 ms per item.
	 */
	@Expose
	public Integer itemDuration = 10;
    /**
     * Reload period in milliseconds; getReloadIntervalMs resets values outside
     * 1..Integer.MAX_VALUE to one hour.
     */
    @Expose
    public Long refreshInterval = 3600000L;
    @Expose
	public String userId;
    @Expose
	public String tag;
    @Expose
	public InstagramTokenData tokenData = null;
	@Expose
	public String orderBy="modified desc";
	@Expose
	public String userName;
	@Expose
	public String userLabelText=USER_NAME_PATTERN;
	@Expose
	public TextFormatData userLabelFormat;
	@Expose
	public Float userPicSize=10.0f;
	@Expose
	public Float userOffsetX=14.0f;
	@Expose
	public Float userOffsetY=0.0f;
	@Expose
	public Boolean showUserPic=true;
	@Expose
	public Boolean showUserLabel=true;
	/**
	 * Only "topleft", "topright" and "bottomleft" are matched in initUserLayout; any other value,
	 * null included, puts the user picture bottom right.
	 */
	@Expose
	public String layoutId="topright";

	/**
	 * Derived from layoutId by initUserLayout and returned through ISocialLayout.
	 */
	boolean isUserPicLeft = false;
	boolean isUserPicTop = true;

	InstagramApi instagram;
	String cacheName; //current content list cache key
	String cacheDir;
    WebMediaCollection media;
	long lastUpdateTime = 0;

    /**
     * Set by updatePhotoUrls after a successful parse and never cleared; volatile so a thread
     * other than the writer sees the change.
     */
    volatile boolean isPhotosLoadComplete = false;
    /**
     * Latch for isLoadingElementsFinished; once true it stays true until retryFailedDownloads
     * starts a retry.
     */
    private volatile boolean isLoadingChildrenFinished = false;

	@Override
	public void init(int o){
		super.init(o);
		// Valid means a tag or a userId is set; without either nothing is built and media stays
		// null.
		if(isValid()) {
			initUserLayout();

			if(StringUtils.isEmpty(userLabelText))
				userLabelText=USER_NAME_PATTERN;
			if(userLabelFormat == null)
				userLabelFormat = new TextFormatData();
			// The label is always aligned to the top, whatever format was configured.
			userLabelFormat.verticalAlign="top";

			instagram = new InstagramApi(appContext, tokenData);
			String url = getUrl();

			// The null check stops a repeated init from creating a second handler; a null url
			// means getUrl has already reported failure.
			if (getUpdateHandler() == null && url != null) {
				String cachePrefix = getCachePrefix();
				// By user this gives "instagram/<widgetId>.user.<userId>/", a folder shared by the
				// photo list and the image files.
				cacheDir = "instagram/" + cachePrefix + "/";
                media = new WebMediaCollection("Instagram", cacheDir, getOrder(), itemDuration*1000);
                media.setSatisfyLoadCompleteCount(2);

				cacheName = cacheDir + "photolist.json";
				InstagramUpdateHandler photoHandler = new InstagramUpdateHandler(this, url, cacheName);
				setUpdateHandler(photoHandler);
				setUpdateInterval(getReloadIntervalMs());
			}
		}
		else{
			appContext.getLogger().error(this, "no valid instagram data");
		}
	}

	/**
	 * The mapping is topleft to left and top, topright to right and top, bottomleft to left and
	 * bottom; anything else gives right and bottom.
	 */
	private void initUserLayout() {
		boolean isLeft = StringUtils.equals(layoutId, "topleft");
		boolean isTop = StringUtils.equals(layoutId, "topright");
		boolean isBottom = StringUtils.equals(layoutId, "bottomleft");
		isUserPicLeft = isLeft || isBottom;
		isUserPicTop = isLeft || isTop;
	}

	private String getCachePrefix() {
		// When both tag and userId are set, the tag wins here and in getUrl; the tag goes through
		// createShortASCIICacheName while userId is used as it stands.
		String cachePrefix = isByTag()?(getWidgetId()+".tag."+ HttpBinaryUpdateHandler.createShortASCIICacheName(tag))
				:getWidgetId()+".user."+userId;
		return cachePrefix;
	}

    /**
     * Old photos are keyed by id; a completely loaded photo whose id appears again is kept with
     * its data reassigned, and a missing or half-loaded one is replaced by a new SocialImage.
     */
    private void updatePhotoUrls(String photos) {
		// After terminate no new children are created.
		if(isTerminated())
			return;
		List<WidgetModel<?>> oldPhotos = media.copyItems();
		Map<String, SocialImage> oldPhotoMap = new HashMap<>();
		for (WidgetModel<?> oldPhoto : oldPhotos) {
			oldPhoto.markAccessed();
			oldPhotoMap.put(((SocialImage)oldPhoto).getData().getId(), (SocialImage) oldPhoto);
		}

        List<ISocialData> socialData = parsePhotos(photos);
		if(socialData != null) {
			List<WidgetModel<?>> photoModels = new ArrayList<>();
			int refreshed = 0;
			boolean changed = false;

			for(ISocialData sd : socialData){
				// Removing the entry leaves only dropped photos in the map; a duplicate id in the
				// new list finds nothing the second time and gets a new SocialImage.
				SocialImage photoModel = oldPhotoMap.remove(sd.getId());
				if(photoModel != null && photoModel.isCompletelyLoaded()) {
					photoModel.getData().assignSocialData(sd);
					photoModels.add(photoModel);
					photoModel.markAccessed();
				}
				else{
					changed = true;
					if(photoModel != null) {
						refreshed++;
						photoModel.deactivateUpdate();
						photoModel.terminate();
					}

					photoModel = new SocialImage(getRoot().getWidth(), getRoot().getHeight(), getWidth(), getHeight(), this,
							userLabelText.replace(USER_NAME_PATTERN, sd.getUserName()), media.getLabelPrefix(), media.getCachePrefix(), sd);
					photoModel.setParent(this);
					photoModel.setRoot(getRoot());
					photoModels.add(photoModel);
					photoModel.init(getOrder());
					photoModel.markAccessed();
				}
			}

			// With old photos A, B, C and new ids A, B, D where B is not fully loaded: deactivated
			// 1 (C), refreshed 1 (B), kept 3-1-1=1 (A), added 3-1-1=1 (D).
			if(isLogDebug()) {
				int deactivated = oldPhotoMap.size();
				int kept = oldPhotos.size() - deactivated - refreshed;
				int added = photoModels.size() - kept - refreshed;
				logTrace("instagram photos update: " + added + " added," + deactivated + " removed, " + kept + " retained " + refreshed + " refreshed");
			}
			// Photos absent from the new list are stopped and terminated before the collection is
			// swapped.
			for (SocialImage photoModel : oldPhotoMap.values()) {
				photoModel.deactivateUpdate();
				photoModel.terminate();
			}
            // When every photo was reused and none dropped, the collection is left untouched; only
            // their data was reassigned in place.
            if(changed || !oldPhotoMap.isEmpty()) {
                media.updateMediaItems(photoModels, false);
                media.activateUpdate();

                isPhotosLoadComplete = true;
                IContentCacheManager cacheManager = appContext.getCacheManager();
                File instagramDir = cacheManager.getCachedFile(cacheDir);
                // Every kept and new photo was marked accessed above, before the cache folder is
                // cleaned with a cutoff twenty minutes back.
                cacheManager.cleanCacheDir(instagramDir, TimeProvider.currentTimeMillis() - 20*60*1000, false);
            }
            isPhotosLoadComplete = true;
        }
	}

	@Override
	public void activateUpdate() {
        // The media collection is switched before the model itself; the two methods below follow
        // the same order.
        if (media != null) media.activateUpdate();
		super.activateUpdate();
	}

	@Override
	public void activateUpdateIfExpired() {
        if (media != null) media.activateUpdateIfExpired();
		super.activateUpdateIfExpired();
	}

	@Override
	public void deactivateUpdate() {
        if (media != null) media.deactivateUpdate();
		super.deactivateUpdate();
	}

	/**
	 * Holds the cache read lock on the photo list entry while parsing, and releases it in finally
	 * even when parsing throws.
	 */
	private List<ISocialData> parsePhotos(String response) {
		IAppContext appContext = AppContext.getInstance();
		appContext.getCacheManager().lockRead(cacheName);
        try {
			long days = 0l;
			if(maxDays>0)
				days = TimeProvider.currentTimeMillis() - maxDays * 24l * 60l * 60l * 1000l;
			return instagram.parsePhotoResults(response, maxEntries, days, tag);
        } catch (Throwable th) {
            String errMsg = "error parsing Instagram result";
            this.logError(errMsg, th);
            dispatchFailure(errMsg, th);
			return null;
        } finally {
			appContext.getCacheManager().unlockRead(cacheName);
        }
    }

    /**
     * Passes every successfully loaded response body to updatePhotoUrls.
     */
    static class InstagramUpdateHandler extends HttpUpdateHandler<InstagramWidgetModel> {

        public InstagramUpdateHandler(InstagramWidgetModel model, String url, String cacheName) {
            super(model, url, cacheName);
        }

        @Override
        protected void onLoadSuccess(String photos) throws UpdateException {
            getModel().updatePhotoUrls(photos);
        }
    }

	private int getReloadIntervalMs() {
		long result = refreshInterval;
		// Example: refreshInterval 0 or -5 becomes 3600000, one hour; the field itself is
		// overwritten.
		if(result == 0 || result < 0 || result > Integer.MAX_VALUE)
			refreshInterval = 3600000L;
		return refreshInterval.intValue();
	}

    private String getUrl() {
		String url;
		if(isByTag()){
			// A tag request asks for 200 items, while a user request asks for maxEntries;
			// parsePhotoResults then trims to maxEntries either way.
			url = instagram.getRecentUserMediaUrl(tag, 200);
		}
		else {
			if (isByUser()) {
				url = instagram.getRecentUserMediaUrl(null, maxEntries);
			}
			else{
                Exception bad = new Exception("bad instagram data, no tag or user");
                dispatchFailure(bad.getMessage(), bad);
				url = null;
			}
		}
		return url;
	}

	/**
	 * An error counts as finished so loading does not wait forever; otherwise it needs the photo
	 * list parsed, the base elements done and then media done.
	 */
	@Override
	public boolean isLoadingElementsFinished() {
		if(!isLoadingChildrenFinished) {
			if (!hasError()) {
				if (isPhotosLoadComplete && super.isLoadingElementsFinished() && media != null) {
					isLoadingChildrenFinished = media.isLoadingElementsFinished();
				} else {
					isLoadingChildrenFinished = false;
				}
			}
			else{
				isLoadingChildrenFinished = true;
			}
		}
		return  isLoadingChildrenFinished;
	}

	@Override
	public void resetFailedDownloads() {
		if(media != null)
			media.resetFailedDownloads();
	}

	@Override
	public boolean retryFailedDownloads() {
		boolean result = super.retryFailedDownloads();
		if(!result) {
			if (media != null) {
				result = media.retryFailedDownloads();
			}
			else{
				result = true;
			}
		}
		// A started retry (true) clears the latch so loading is checked again; with media null the
		// result is always true.
		isLoadingChildrenFinished = isLoadingChildrenFinished && !result;
		return result;
	}

	@Override
	public boolean isCompletelyLoaded() {
		// False until a photo list has been parsed at least once and every child image in media is
		// loaded.
		return super.isCompletelyLoaded() && isPhotosLoadComplete && media != null && media.isCompletelyLoaded();
	}

	@Override
	public void getLoadingElements(List<ModelLoadInfo> result) {
		super.getLoadingElements(result);
		// Media elements are listed only after the model's own elements have finished loading.
		if(super.isLoadingElementsFinished()) {
			if (media != null)
				media.getLoadingElements(result);
		}
	}

	@Override
	public String getDisplayName() {
		return "Instagram";
	}

	public WebMediaCollection getMedia() {
		return media;
	}

	public int getMediaItemDuration() {
		return itemDuration;
	}

    @Override
    public void markAccessed() {
        super.markAccessed();
        if(cacheName != null)
            AppContext.getInstance().getCacheManager().setAccessTimestamp(cacheName);
        if(media != null)
            media.markAccessed();
    }

    public boolean isByTag(){
		return tag != null;
	}

	public boolean isByUser(){
		return userId != null;
	}

	public boolean isValid(){
		return isByTag() || isByUser();
	}

	@Override
	public String getUserLabelText() {
		return userLabelText;
	}

	@Override
	public TextFormatData getUserLabelFormat() {
		return userLabelFormat;
	}

	@Override
	public Float getUserPicSize() {
		return userPicSize;
	}

	@Override
	public Float getUserOffsetX() {
		return userOffsetX;
	}

	@Override
	public Boolean getShowUserPic() {
		return showUserPic;
	}

	@Override
	public Boolean getShowUserLabel() {
		return showUserLabel;
	}

	@Override
	public String getLayoutId() {
		return layoutId;
	}

	@Override
	public boolean isUserPicLeft() {
		return isUserPicLeft;
	}

	@Override
	public boolean isUserPicTop() {
		return isUserPicTop;
	}

	@Override
	public Float getUserOffsetY() {
		return userOffsetY;
	}

	@Override
	public synchronized void terminate() {
		super.terminate();
		if(media != null)
			media.terminate();
	}
}
