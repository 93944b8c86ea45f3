/*
 * Shows a queue's current serving number, polled over HTTP. The first init replaces the inherited
 * handler with an HttpBinaryUpdateHandler, which downloads the queue status into a named cache at
 * the app's queue interval. After each successful load, QueueUpdateHandler calls updateText.
 * updateText reads the cached JSON under a read lock, takes current_max_in_serving, and dispatches
 * a content update only when the number changed.
 */
package com.evbetia.player.model.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.UpdateException;

import org.apache.commons.lang.ObjectUtils;

public class QueueWidgetModel extends TextWidgetModel {
  @Expose
  public String queueKey;
  @Expose
  public String queueName;
  private int currentQueueNumber = 0;

  private Gson queueGson;
  String cacheName = null;

  public synchronized int getCurrentQueueNumber() {
    return currentQueueNumber;
  }

  /**
   * Returns true only when the value differs, and that result alone decides whether updateText
   * dispatches an update.
   */
  public synchronized boolean setCurrentQueueNumber(int newCurrentQueueNumber) {
    boolean changed;
    if(!ObjectUtils.equals(currentQueueNumber, newCurrentQueueNumber)) {
      currentQueueNumber = newCurrentQueueNumber;
      changed = true;
    } else changed = false;
    return changed;
  }

  public void init(int order) {
    super.init(order);
    queueGson = new Gson();
    // The poller is created on the first init only; it replaces the handler that super.init set.
    // Repeated init calls keep the existing poller and cache name.
    if(cacheName == null) {
      cacheName = "queue." + HttpBinaryUpdateHandler.createCacheName(queueKey);
      HttpBinaryUpdateHandler<TextWidgetModel> queueHandler =
          new HttpBinaryUpdateHandler<TextWidgetModel>(this, getQueueStatusUrl(), cacheName, true, null);
      setUpdateHandler(queueHandler);
      setUpdateInterval(getReloadIntervalMs());
      queueHandler.setRetryDownloadsEnabled(false);
      queueHandler.setOnLoadSuccessHandler(new QueueUpdateHandler());
    }
  }

  private int getReloadIntervalMs() {
    return (int) AppContext.getInstance().getQueueUpdateIntervalMs();
  }

  private String getQueueStatusUrl() {
    return AppContext.getInstance().getQueueServerUrl() + "/momento/queueStatus/queuekey/" + queueKey;
  }

  @Override
  public String getText() {
    // The displayed text is the number itself, so 42 becomes "42"; the configured text field plays
    // no part here.
    return "" + getCurrentQueueNumber();
  }

  @Override
  public String getFormattedText() {
    // Skips the inherited formatted-text path and returns the plain number text.
    return getText();
  }

  public static class QueueUpdateHandler implements HttpBinaryUpdateHandler.IOnLoadSuccessHandler<TextWidgetModel> {
    @Override
    public void onLoadSuccess(HttpBinaryUpdateHandler<TextWidgetModel> binaryHandler, boolean isFromCache, boolean isFromCacheAfterFail) throws UpdateException {
      // TextWidgetModel.updateText is empty, so this call reaches the override in the queue model
      // that the handler was built with.
      binaryHandler.getModel().updateText();
    }
  }

  public void updateText() {
    int newCurrentQueueNumber = loadCurrentQueueNumber();

    if(setCurrentQueueNumber(newCurrentQueueNumber)) {
      dispatchUpdate(ModelUpdateInfo.UPDATE_CONTENT);
    } else if(isLogDebug()) {
      logDebug("queue '" + getQueueStatusUrl() + "' not changed");
    }
  }

  private int loadCurrentQueueNumber() {
    // Stays 0 when reading or parsing fails, so an error sets the shown number to 0 and, if it was
    // non-zero, dispatches a content update.
    int newCurrentQueueNumber = 0;
    // The lock is taken before the try and released in finally, so it is freed even when parsing
    // throws.
    AppContext.getInstance().getCacheManager().lockRead(cacheName);
    try {
      String cachedResponse = AppContext.getInstance().getCacheManager().getCachedString(cacheName);
      newCurrentQueueNumber = parseQueueStatus(cachedResponse);
    } catch (Throwable ex) {
      logError("error parsing rss", ex);
      dispatchFailure("error parsing rss", ex);
    } finally {
      AppContext.getInstance().getCacheManager().unlockRead(cacheName);
    }

    return newCurrentQueueNumber;
  }

  private int parseQueueStatus(String cachedResponse) {
    // A null or empty response makes fromJson return null, so the field access throws and the
    // caller reports a failure.
    QueueStatusData statusData = queueGson.fromJson(cachedResponse, QueueStatusData.class);
    return statusData.currentQueueStatus;
  }

  private class QueueStatusData {
    @SerializedName("current_max_in_serving")
    public int currentQueueStatus;
  }
}
