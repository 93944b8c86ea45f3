/*
 * Group widget model that shows Yammer messages as social media items. On first init it creates a
 * YammerApi and a cached HTTP update handler for the messages URL. Each successful load, whether
 * from the network or from cache, calls updateYammer, which reparses the cached file only when its
 * modification time has changed. A non-200 HTTP error stretches the update interval. The next load
 * that is not a cache fallback after a failure restores the normal interval.
 */
package com.evbetia.player.model.widget.yammer;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpResultException;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.update.validators.JsonHttpResponseValidator;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.base.SocialAudit;
import com.evbetia.player.model.widget.base.SocialMediaGroupWidgetModel;
import com.evbetia.player.util.TimeProvider;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.xml.sax.SAXException;

public class YammerGroupWidgetModel extends SocialMediaGroupWidgetModel<YammerGroupWidgetModel> {

	/**
	 * Forwards the handler's success callback to updateYammer on the handler's model.
	 */
	public static class YammerUpdateHandler implements HttpBinaryUpdateHandler.IOnLoadSuccessHandler<YammerGroupWidgetModel> {
		
		@Override
		public void onLoadSuccess(HttpBinaryUpdateHandler<YammerGroupWidgetModel> binaryHandler, boolean isFromCache, boolean isFromCacheAfterFail) throws UpdateException {
			binaryHandler.getModel().updateYammer(isFromCacheAfterFail);
		}
	}

	@Expose protected String type;

	@Expose protected YammerTokenData tokenData;

	CharSequence source;
	YammerApi yammerApi;
	String cacheName = null;
	/**
	 * These are volatile because both the error callback and the success callback write them.
	 */
	volatile boolean isUpdateThrottled = false;
	volatile long throttleElapsedTime = 0;
	private String _genCachePrefix;

	/**
	 * 2 minutes (120000 ms), the interval used after a rate-limit error.
	 */
	final int RATE_THROTTLE_DELAY = 2*60*1000; // rate throttle delay in ms
	
	@Override
	public void init(int order) {
		// Setup happens only once. When yammer.enabled is false, the model shows the error text
		// and gets no handler, and super.init is not called.
		if (getUpdateHandler() == null) {
			if (!appContext.getEnvConf().getBool("yammer.enabled", true)) {
				setErrorText("Yammer is not supported in this version, please upgrade player");
				return;
			}
			yammerApi = new YammerApi(appContext, getRoot().getKey(), tokenData);
			source = yammerApi.getMessagesSource(type, getMaxEntries());
			String url = source.toString();
			// The cache name comes from the full URL, including the token and type, so changing
			// either one selects a different cache file.
			cacheName = "yammer." + HttpBinaryUpdateHandler.createCacheName(url);
			// source must be set before this call, because getCachePrefix builds its value from
			// source.
			super.init(order);
			HttpBinaryUpdateHandler<YammerGroupWidgetModel> yammerHandler = new HttpBinaryUpdateHandler<YammerGroupWidgetModel>(this, source, cacheName, true, new JsonHttpResponseValidator(null)) {

				@Override
				protected boolean onLoadError(Exception ex) {
					onYammerLoadError(ex);
					return false;
				}
			};

			setUpdateHandler(yammerHandler);
			setUpdateInterval(getReloadIntervalMs());
			yammerHandler.setOnLoadSuccessHandler(new YammerUpdateHandler());
			// Automatic retries are off; error handling relies on the throttling in
			// onYammerLoadError.
			yammerHandler.setRetryDownloadsEnabled(false);
		}
	}




	/**
	 * Throttles calls to yammer API when an error response is received,
	 * using a shorter delay for rate limit errors.
	 */
	private void onYammerLoadError(Exception ex) {

		// The HttpResultException may be the exception itself or its cause.
		if (ex instanceof HttpResultException || ex.getCause() instanceof HttpResultException) {
			HttpResultException resultError;
			if (ex.getCause() instanceof HttpResultException) {
				resultError = (HttpResultException) ex.getCause();
			} else {
				resultError = (HttpResultException) ex;
			}
			// Throttling applies only to non-200 responses, and only when periodic reload is
			// enabled (interval > 0).
			if (resultError.getHttpStatus() != 200 && getReloadIntervalMs() > 0 ) {

				// The default delay is 1 hour. It drops to 2 minutes only for rate errors when the
				// reload interval is under 2 minutes. For example, with a 5-minute interval a rate
				// error leaves the delay at 1 hour, and the update interval is then stretched to 1
				// hour.
				int delay = 60 * 60 * 1000;

				if (resultError.getErrorData().toLowerCase(Locale.US).contains("rate") || (resultError.getMessage() != null && resultError.getMessage().toLowerCase(Locale.US).contains("rate"))) {

					if (getReloadIntervalMs() < RATE_THROTTLE_DELAY) {
						delay = RATE_THROTTLE_DELAY;
						logDebug("yammer response rate limit, throttling frequency to " + delay + " (" + resultError.getErrorData() + ")");
					}

				} else if (getReloadIntervalMs() < delay) {
					logDebug("yammer response error, throttling frequency to to 1 hour (" + resultError.getErrorData() + ")");
				}

				//do throttle
				if (getReloadIntervalMs() < delay) {
					getUpdateHandler().restartUpdateInterval(delay);
					isUpdateThrottled = true;
					throttleElapsedTime = TimeProvider.elapsedRealtime();
				}
			}
		}
	}


	// source url without the access token, for logging
	private CharSequence getUrl() {
		// Cuts everything from "&userId=" onward, so the token never appears in logs.
		String url = String.valueOf(source);
		int tokenStart = url.indexOf("&userId=");
		return tokenStart >= 0 ? url.substring(0, tokenStart) : url;
	}

	private void updateYammer(boolean isFromCacheAfterFail) {
		// A fresh success restores the normal interval. A cache load after a failed fetch leaves
		// the throttle in place.
		if (isUpdateThrottled && !isFromCacheAfterFail) {
			getUpdateHandler().restartUpdateInterval(getReloadIntervalMs());
			isUpdateThrottled = false;
			throttleElapsedTime = 0;
		}
		List<ISocialData> items = loadYammer();
		updateMediaWidgets(items);
	}

	/**
	 * -1 makes the first load always parse.
	 */
	long contentLastModified = -1;

	private List<ISocialData> loadYammer() {
		List<ISocialData> items = null;
		File yammerCache = null;
		// The cache read lock is held while the file is read and parsed, and the finally block
		// releases it.
		AppContext.getInstance().getCacheManager().lockRead(cacheName);
		try {
			yammerCache = AppContext.getInstance().getCacheManager().getCachedFile(cacheName);
			// When the modification time is unchanged, parsing is skipped and null is returned.
			boolean changed = (yammerCache.lastModified() != contentLastModified);
			contentLastModified = yammerCache.lastModified();
			if (changed) {
				items = parseYammer(yammerCache);
			}
		} catch (Throwable ex) {
			logError("error parsing yammer", ex);
			dispatchFailure("error parsing yammer", ex);
		} finally {
			AppContext.getInstance().getCacheManager().unlockRead(cacheName);
		}
		return items;
	}

	private List<ISocialData> parseYammer(File file) throws SAXException, IOException {
		logDebug("parsing yammer from " + getUrl());
		List<YammerMessage> yamMessages = yammerApi.parseMessages(file, maxEntries);
		// A positive maxEntries is capped at 20, otherwise the limit is 10; for example, 50 gives
		// 20 and 0 gives 10. parseMessages has already cut the list to maxEntries, or 10 when that
		// is 0.
		int i = maxEntries > 0 ? Math.min(maxEntries, 20) : 10;
		int itemCount = Math.min(yamMessages.size(), i );
		List<ISocialData> messages = SocialAudit.removeUnplayable(yamMessages, itemCount, getRoot().getSocialAuditType());

		return messages;
	}

	@Override
	protected String getLabelPrefix() {
		return "Yammer";
	}

	@Override
	protected String getCachePrefix() {
		if (_genCachePrefix == null) {
			// Computed lazily once from the widget id and the source URL, then reused.
			_genCachePrefix = "yammer/" + getWidgetId() + "." + HttpBinaryUpdateHandler.createCacheName(source.toString()) + "/";
		}
		return _genCachePrefix;
	}
}
