/*
 * Rolling-text widget model fed by Yammer messages. It uses the same flow as the group widget: a
 * cached HTTP update handler, reparsing only when the cached file's modification time changes, and
 * lengthening the update interval after HTTP errors. Parsed messages become TextEntryData entries
 * whose title and text are formatted by yammerData. The entries are stored and passed to
 * prepareContent only when they differ from the current ones, and a content update is then
 * dispatched.
 */
package com.evbetia.player.model.widget.yammer;

import com.evbetia.player.model.ModelUpdateInfo;
import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpResultException;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.update.validators.JsonHttpResponseValidator;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.base.SocialAudit;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.model.widget.base.rollingtext.RollingTextWidgetModel;
import com.evbetia.player.model.widget.base.rollingtext.TextEntryData;
import com.evbetia.player.util.CollectionsUtil;
import com.evbetia.player.util.TimeProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.ObjectUtils;
import org.xml.sax.SAXException;

public class YammerScrollWidgetModel extends RollingTextWidgetModel<YammerScrollWidgetModel> {

	/**
	 * Forwards the handler's success callback to updateYammer on the handler's model.
	 */
	public static class YammerUpdateHandler implements HttpBinaryUpdateHandler.IOnLoadSuccessHandler<YammerScrollWidgetModel> {

		@Override
		public void onLoadSuccess(HttpBinaryUpdateHandler<YammerScrollWidgetModel> binaryHandler, boolean isFromCache, boolean isFromCacheAfterFail) throws UpdateException {
			binaryHandler.getModel().updateYammer(isFromCacheAfterFail);
		}
	}

	CharSequence source;
	@Expose
	YammerData yammerData = new YammerData();
	YammerApi yammerApi;
	List<TextEntryData> textEntries = CollectionsUtil.newArrayList();
	String cacheName = null;
	/**
	 * These are volatile because both the error callback and the success callback write them.
	 */
	volatile boolean isUpdateThrottled = false;
	volatile long throttleElapsedTime = 0;

	/**
	 * 2 minutes (120000 ms), the interval used after a rate-limit error.
	 */
	final int RATE_THROTTLE_DELAY = 2*60*1000; // rate throttle delay in ms

	@Override
	protected TextFormatData.IContentFormatter getEntryTextFormatter() {
		return yammerData.messageFormat;
	}

	public synchronized List<TextEntryData> getEntries() {
		return textEntries;
	}

	/**
	 * The lists are compared with null-tolerant equality, so the result depends on the entries'
	 * own equals. When they are equal, the stored list and the prepared content stay as they are.
	 */
	private boolean setEntries(List<TextEntryData> entries) {
		boolean changed = !ObjectUtils.equals(getEntries(), entries);
		if (changed) {
			textEntries = entries;
			prepareContent(entries, true);
		}
		return changed;
	}

	@Override
	public void init(int order) {
		// Unlike the group model, super.init runs first, and it runs even when Yammer is disabled.
		super.init(order);
		if (getUpdateHandler() == null) {
			if (!appContext.getEnvConf().getBool("yammer.enabled", true)) {
				setErrorText("Yammer is not supported in this version, please upgrade player");
				return;
			}
			yammerApi = new YammerApi(appContext, getRoot().getKey(), yammerData.getTokenData());
			source = yammerApi.getMessagesSource(yammerData.type, yammerData.maxEntryCount);
			String url = source.toString();
			// The cache name comes from the full URL, including the token and type, so changing
			// either one selects a different cache file.
			cacheName = "yammer." + HttpBinaryUpdateHandler.createCacheName(url);
			HttpBinaryUpdateHandler<YammerScrollWidgetModel> yammerHandler = new HttpBinaryUpdateHandler<YammerScrollWidgetModel>(this, source, cacheName, true, new JsonHttpResponseValidator(null)) {

				@Override
				protected boolean onLoadError(Exception ex) {
					onYammerLoadError(ex);
					return false;
				}
			};
			setUpdateHandler(yammerHandler);
			setUpdateInterval(getReloadIntervalMs());
			yammerHandler.setOnLoadSuccessHandler(new YammerUpdateHandler());
			yammerHandler.setRetryDownloadsEnabled(false);
		}
	}

	private void onYammerLoadError(Exception ex) {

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

				// The default delay is 1 hour, or 2 minutes for rate errors when the reload
				// interval is under 2 minutes. For example, with a 1-minute interval a rate error
				// restarts the updates at 120000 ms.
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

	private int getReloadIntervalMs() {
		// reloadInterval is in minutes; for example, 5 gives 300000 ms. A value of 0 gives 0,
		// which turns throttling off.
		return yammerData.reloadInterval * 60 * 1000;
	}

	// source url without the access token, for logging
	private CharSequence getUrl() {
		String url = String.valueOf(source);
		// Cuts everything from "&userId=" onward, so the token never appears in logs.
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
		List<TextEntryData> entries = loadYammer();
		// A null list (file unchanged, or a parse error) or a list equal to the current one
		// dispatches no update.
		if (entries != null && setEntries(entries)) {
			dispatchUpdate(ModelUpdateInfo.UPDATE_CONTENT);
		}
		else if (isLogDebug()) {
			logDebug("yammer '" + getUrl() + "' not changed");
		}
	}
	/**
	 * -1 makes the first load always parse.
	 */
	long contentLastModified = -1;

	private List<TextEntryData> loadYammer() {
		List<TextEntryData> items = null;
		File yammerCache = null;
		// The cache read lock is held while the file is read and parsed, and the finally block
		// releases it.
		AppContext.getInstance().getCacheManager().lockRead(cacheName);
		try {
			yammerCache = AppContext.getInstance().getCacheManager().getCachedFile(cacheName);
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

	private List<TextEntryData> parseYammer(File file) throws SAXException, IOException {
		logDebug("parsing yammer from " + getUrl());
		List<YammerMessage> yamMessages = yammerApi.parseMessages(file, yammerData.maxEntryCount);
		// A positive maxEntryCount is capped at 20, otherwise the limit is 10; for example, 30
		// gives 20 and 0 gives 10.
		int limit = yammerData.maxEntryCount > 0 ? Math.min(yammerData.maxEntryCount, 20) : 10;
		int itemCount = Math.min(yamMessages.size(), limit);
		List<ISocialData> messages = SocialAudit.removeUnplayable(yamMessages, itemCount, getRoot().getSocialAuditType());
		List<TextEntryData> entries = new ArrayList<TextEntryData>(messages.size());
		for (int i=0; i < messages.size(); i++) {
			YammerMessage item= (YammerMessage) messages.get(i);
			TextEntryData entry = new TextEntryData();
			entry.id = item.getId();
			// The message date is held as epoch milliseconds and is wrapped in a Date here.
			entry.date = new Date(item.getDate());
			entry.title = yammerData.formatYammerTitle(item);
			entry.text = yammerData.formatYammerText(item);
			entry.id = item.getId();
			entries.add(entry);
		}
		logDebug("done parsing yammer from " + getUrl());
		return entries;
	}
}
