package com.evbetia.player.app.status.download;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.status.IStatus;
import com.evbetia.player.model.base.Loggable;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Status of the last playlist download. It is kept in the content cache, so the monitor still
 * sees it after a restart until a new download starts.
 */
public class DownloadStatus extends Loggable implements IStatus {

    /**
     * Cache key of the saved status.
     */
    public static final String CACHE_KEY = "download.status.json";

    /**
     * Reads whole numbers back as Long, so saved times keep their form.
     */
    static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    IAppContext appContext = null;
    Map<String, Object> status = null;

    /**
     * Must run before the other methods; the saved status is read on first use.
     */
    public void init(IAppContext appContext) {
        this.appContext = appContext;
    }

    public synchronized void saveDownloadStatus(DownloadStatusSnapshot snapshot) {
        Map<String, Object> newStatus = new LinkedHashMap<String, Object>();
        newStatus.put("downloadState", snapshot.getState().getName());
        newStatus.put("downloadStart", snapshot.getDownloadStart());
        newStatus.put("downloadEnd", snapshot.getLoadingEnd());
        newStatus.put("retryStart", snapshot.getRetryStart());
        newStatus.put("downloadedFiles", snapshot.getDownloadedFiles());
        newStatus.put("totalFiles", snapshot.getTotalFiles());
        status = newStatus;
        if (!appContext.getCacheManager().store(CACHE_KEY, GSON.toJson(newStatus))) {
            logWarning("can't save download status");
        }
    }

    /**
     * Marks the saved status as used, so a cache cleanup keeps it.
     */
    public void markAccessed() {
        appContext.getCacheManager().setAccessTimestamp(CACHE_KEY);
    }

    @Override
    public synchronized Map<String, Object> getStatusMap() {
        if (status == null) {
            status = new LinkedHashMap<String, Object>();
            String saved = appContext.getCacheManager().getCachedString(CACHE_KEY);
            if (saved != null) {
                try {
                    Map<String, Object> savedStatus = GSON.fromJson(saved, new TypeToken<LinkedHashMap<String, Object>>() {}.getType());
                    if (savedStatus != null) {
                        status = savedStatus;
                    }
                } catch (RuntimeException ex) {
                    logWarning("can't read saved download status", ex);
                }
            }
        }
        return new LinkedHashMap<String, Object>(status);
    }

    @Override
    public String getStatusName() {
        return "downloadStatus";
    }
}
