/*
 * Mirrors a remote FTP directory as a collection of image and video child items that refreshes on
 * a timer. init builds the connection info, a cache directory from host, user, dir and id, and a
 * list update handler. The handler reads the listing JSON from the cache file while it is younger
 * than the update interval, otherwise from FtpService, and passes it to updateItems. updateItems
 * matches the new listing against the existing children by entry id, keeps known ones, creates new
 * ones, terminates dropped ones and swaps the result into the media collection. Activation,
 * deactivation, termination, access marking and load-state queries are passed on to that
 * collection once it exists.
 */
package com.evbetia.player.model.widget.ftp;

import com.evbetia.player.model.ModelUpdateInfo;
import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.item.MediaItem;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.util.Strings;
import com.evbetia.player.util.TimeProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class FtpWidgetModel extends WidgetModel<FtpWidgetModel> {

	@Expose
	public String hostId = "";

	@Expose
	public String userId = "";

	@Expose
	public String pswdId = "";

	@Expose
	public String dirId = "";

	@Expose
	public Integer elementDuration = 4000; // 4s

	@Expose
	public Long refreshInterval = 3600000L; // 1 hour

	@Expose
	public boolean sortByName = true;

	@Expose
	public String pattern = "";

	/**
	 * When true, the creative is skipped if no file matches the pattern.
	 */
	@Expose
	private boolean isAutoAdjustCreativeDuration = true;

	/**
	 * Sound volume. Values range from 0 to 1.
	 */
	@Expose
	private float soundVolume = 0.9F;// set some reasonable default

	private FtpConnectionInfo ftpConnInfo;

	long lastUpdateTime = 0;

	FtpMediaCollection media;

	String cacheName;

	String cacheDir;

	Pattern patternRegex;

	/**
	 * Volatile so that the update path's write is seen by threads querying load state; it is set
	 * after the first listing that parses.
	 */
	volatile boolean isItemsLoadComplete = false;

	/**
	 * Latched true by isLoadingElementsFinished and cleared only by retryFailedDownloads when a
	 * download failed.
	 */
	private volatile boolean isLoadingChildrenFinished = false;

    /**
     * Shared with the list handler, which calls getModel().ftpService, and with every FtpMedia
     * child.
     */
    final FtpService ftpService = new FtpService(appContext);


	@Override
	public void init(int order) {
		// Setup runs only while no update handler exists, so repeated init calls keep the same
		// cache, media and pattern but still activate updates unless already active or terminated.
		super.init(order);

		if (!isValid()) {
			appContext.getLogger().error(this, "no valid ftp data");
		} else {
			if (getUpdateHandler() == null) {
				ftpConnInfo = new FtpConnectionInfo(hostId, userId, pswdId, dirId);
				// Slashes and backslashes in dir become underscores so the directory name stays a
				// single path segment, e.g. ftp/<host>.<user>.<dir>.<id>/.
				cacheDir = "ftp/" + buildCachePrefix() + "/";
				media = new FtpMediaCollection("ftp.items", cacheDir, getOrder(), elementDuration);
				cacheName = cacheDir + "list.json";
				// loadData below fetches through FtpService rather than from this URL string.
				FtpListUpdateHandler ftpListHandler = new FtpListUpdateHandler(this, ftpConnInfo.toString() + ":list", cacheName);
				setUpdateHandler(ftpListHandler);
				setUpdateInterval(getReloadIntervalMs());
				// Built once here, so a pattern change after setup is not applied.
				patternRegex = buildPattern();
			}

            if (!isUpdateActive() && !isTerminated()) {
                activateUpdate();
            }
        }
    }

	private String buildCachePrefix() {
		return HttpBinaryUpdateHandler.createShortASCIICacheName(ftpConnInfo.host) +
				"." +
				HttpBinaryUpdateHandler.createShortASCIICacheName(ftpConnInfo.user) +
				"." +
				HttpBinaryUpdateHandler.createShortASCIICacheName(ftpConnInfo.dir.replace('/', '_').replace('\\', '_'))
				+ "."
				+ HttpBinaryUpdateHandler.createCacheName(ftpConnInfo.id);
	}

	/**
	 * Returns true only when children were added or removed. Example: existing {a, b}, listing {b,
	 * c} with c a matching image: b is kept, c is created, a is terminated, result true. Listing
	 * {a, b} gives false and leaves the collection untouched.
	 */
	private boolean updateItems(String content) {

		boolean modified = false;

		if (!isTerminated()) {

			// Works on a copy so the live collection keeps its items until setMediaItems swaps in
			// the new list.
			List<WidgetModel<?>> existingList = media.copyItems();
			Map<String, FtpMedia> existingMap = new HashMap<String, FtpMedia>();

			for (WidgetModel<?> existingItem : existingList) {
				existingItem.markAccessed();
				existingMap.put(((FtpMedia) existingItem).ftpEntry.id, (FtpMedia) existingItem);
			}

			// A null result means the content could not be parsed; then nothing changes and false
			// is returned.
			final List<FtpEntry> entries = ftpService.fromJson(content);

			if (entries != null) {

				if (!sortByName) {
					Collections.sort(entries, FtpService.byDateComparator);
				}

				List<WidgetModel<?>> ftpMediaItems = new ArrayList<WidgetModel<?>>();

				for (FtpEntry entry : entries) {

					// Removing matched ids leaves only entries missing from the new listing in
					// existingMap. Known items are kept even if they no longer match the pattern,
					// since the pattern is checked only for new entries.
					FtpMedia existingMedia = existingMap.remove(entry.id);

					if (existingMedia != null) {
						ftpMediaItems.add(existingMedia);
						existingMedia.markAccessed();
						// Failed downloads are retried only for items that finished loading.
						if (existingMedia.isLoadComplete()) {
							existingMedia.retryFailedDownloads();
						}

					} else {

						FtpMedia ftpMedia = null;

						if (patternRegex.matcher(entry.name).matches()) {
							// The extension is lowercased with Locale.ROOT, so JPG and jpg match
							// the same set.
							if (MediaItem.imageExt.contains(entry.ext.toLowerCase(Locale.ROOT))) {
								ftpMedia = new FtpMedia.FtpImage(getDisplayName() + "." + entry.name, cacheDir, ftpConnInfo, entry, ftpService);
							} else if (MediaItem.videoExt.contains(entry.ext.toLowerCase(Locale.ROOT))) {
								ftpMedia = new FtpMedia.FtpVideo(getDisplayName() + "." + entry.name, cacheDir, ftpConnInfo, entry, ftpService, soundVolume, !isAutoAdjustCreativeDuration);

							}
							else {
								logDebug("skipping file with unsupported extension: " + entry.name);
							}
						} else {
							logDebug("skipping file " + entry.name + " not matching the pattern " + patternRegex.pattern());
						}

						if (ftpMedia != null) {

							modified = true;
							// Size, parent and root are set before init so the child is set up
							// inside this widget.
							ftpMedia.setWidth(getWidth());
							ftpMedia.setHeight(getHeight());
							ftpMedia.setParent(this);
							ftpMedia.setRoot(getRoot());
							ftpMediaItems.add(ftpMedia);
							ftpMedia.init(getOrder());
							ftpMedia.markAccessed();
						}
					}
				}

				if (!modified) {
					// With nothing added, leftover entries in existingMap mean some items were
					// removed.
					if (!existingMap.isEmpty()) {
						modified = true;
					} else {
						modified = false;
					}
				}

				if (isLogTrace()) {
					int removedCount = existingMap.size();
					// Example: 5 existing, listing keeps 3 and adds 2, giving 2 removed, 3
					// retained and 5 - 3 = 2 added.
					int retainedCount = existingList.size() - removedCount;
					int addedCount = ftpMediaItems.size() - retainedCount;
					logTrace("ftp media update: " + ftpMediaItems.size() + " items, " + (modified ? " modified " : " not modfied ") +
							" (" + addedCount + " added," + removedCount +  " removed, " + retainedCount + " retained)");
				}

				for (FtpMedia removed : existingMap.values()) {
					removed.deactivateUpdate();
					removed.terminate();
				}

				if (modified) {
					media.setMediaItems(ftpMediaItems);
					media.markAccessed();
					media.runItemsUpdate();
					isItemsLoadComplete = true;

					IContentCacheManager cacheManager = appContext.getCacheManager();
					final long THREE_HOURS = 3 * 60 * 60 * 1000;
					// Cleans cacheDir with a cutoff three hours before now, run only after a
					// change.
					cacheManager.cleanCacheDir(cacheManager.getCachedFile(cacheDir), TimeProvider.currentTimeMillis() - THREE_HOURS, false);
				}
				// Set even when nothing changed, so the first parsed listing completes loading
				// even if it yields no items.
				isItemsLoadComplete = true;
			}
		}

		return modified;
	}

    @Override
	public void activateUpdate() {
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

	private int getReloadIntervalMs() {
		// Example: 0 or 5000000000 both become 3600000, which fits in an int.
		if (refreshInterval == 0 || refreshInterval < 0 || refreshInterval > Integer.MAX_VALUE) {
			refreshInterval = 3600000L; // 1 hour
		}
		return refreshInterval.intValue();
	}

	@Override
	public boolean isLoadingElementsFinished() {
		// Once true it stays true; an error also ends loading so the widget does not wait forever.
		if (!isLoadingChildrenFinished) {
			if (hasError()) {
				isLoadingChildrenFinished = true;
			} else if (isItemsLoadComplete && super.isLoadingElementsFinished()) {
				isLoadingChildrenFinished = media != null && media.isLoadingElementsFinished();
			}
			else {
				isLoadingChildrenFinished = false;
			}
		}
        return isLoadingChildrenFinished;
	}

	@Override
	public void resetFailedDownloads() {
		if (media != null) {
			media.resetFailedDownloads();
		}
	}

	@Override
	public boolean retryFailedDownloads() {
		boolean hasFailedDownloads = super.retryFailedDownloads();

		if (!hasFailedDownloads) {
			// With no media collection, this counts as having failed downloads.
			hasFailedDownloads = (media != null) ? media.retryFailedDownloads() : true;
		}

        // Any failure clears the latch so isLoadingElementsFinished is checked again.
        isLoadingChildrenFinished = isLoadingChildrenFinished && !hasFailedDownloads;

		return hasFailedDownloads;
	}

	@Override
	public boolean isCompletelyLoaded() {
		return super.isCompletelyLoaded() && isItemsLoadComplete && media != null && media.isCompletelyLoaded();
	}

	@Override
	public void getLoadingElements(List<ModelLoadInfo> loadingList) {
		super.getLoadingElements(loadingList);

		// Children's loading elements are reported only once this widget's own elements are
		// finished.
		if (super.isLoadingElementsFinished() && media != null) {
			media.getLoadingElements(loadingList);
		}
	}

	@Override
	public String getDisplayName() {
		return "FTP";
	}

	public FtpMediaCollection getMedia() {
		return media;
	}

	public int getMediaItemDuration() {
		return duration;
	}

	@Override
	public void markAccessed() {
		super.markAccessed();

		// cacheName is null until init has run with valid data.
		if (cacheName != null) {
			AppContext.getInstance().getCacheManager().setAccessTimestamp(cacheName);
		}

		if (media != null) {
			media.markAccessed();
		}
	}

	public boolean isValid() {
		// Only hostId is required; user, password and dir may be empty.
		return !StringUtils.isEmpty(hostId) ;
	}

	public Pattern buildPattern() {
		// An empty pattern selects every file.
		return Strings.globToRegex(StringUtils.isEmpty(pattern) ? "*" : pattern, ";");
	}

	static class FtpListUpdateHandler extends HttpUpdateHandler<FtpWidgetModel> {

		public FtpListUpdateHandler(FtpWidgetModel model, String url, String cacheName) {
			super(model, url, cacheName);
		}

		@Override
		protected String loadData() throws Exception {
			String content;

			String cacheName = getCacheName();
			IContentCacheManager cacheManager = getCacheManager();

			// Example: with a one-hour interval and a listing stored 20 minutes ago, the cached
			// string is returned without connecting.
			if (cacheManager.isCached(cacheName) && TimeProvider.currentTimeMillis() - cacheManager.getModifiedTimestamp(cacheName)
					< getUpdateInterval()) {
				content = cacheManager.getCachedString(cacheName);
			} else {
				content = getModel().ftpService.listAsJson(getModel().ftpConnInfo);
				// The finally releases the write lock even if store or the timestamp update
				// throws.
				cacheManager.lockWrite(cacheName);
				try {
					cacheManager.store(cacheName, content);
					cacheManager.setModifiedTimestamp(getCacheName(), TimeProvider.currentTimeMillis());
				} finally {
					cacheManager.unlockWrite(cacheName);
				}
			}

			return content;
		}

		@Override
		protected void onLoadSuccess(String rawContent) throws UpdateException {
			// Listeners are notified only when items were added or removed.
			if (getModel().updateItems(rawContent)) {
				dispatchUpdate(ModelUpdateInfo.UPDATE_CONTENT);
			}

		}

	}

	@Override
	public synchronized void terminate() {
		super.terminate();
		if (media != null) {
			media.terminate();
		}
	}

	public boolean isAutoAdjustCreativeDuration() {
		return isAutoAdjustCreativeDuration;
	}

	/**
	 * Returns human-readable string describing why this node should be skipped, or null.
	 */
	@Override
	public String getCreativeSkipReason() {
		String skipReason = super.getCreativeSkipReason();
		if (skipReason == null) {
			if (isAutoAdjustCreativeDuration()) {
				// With auto-adjust on, a missing collection or one with no items makes the
				// creative skippable.
				if (media == null || !media.getIterator().hasNext()) {
					return "FTP matching list is empty";
				}
			}
		}
		return skipReason;
	}
}
