package com.evbetia.player.app.status.download;

import com.evbetia.player.model.update.IUpdateHandler;

import java.util.HashSet;
import java.util.Set;

/**
 * Progress of one playlist download: the models add their files, and a file counts as downloaded
 * once its update handler has completed loading. Times are in ms, -1 when not set.
 */
public class DownloadStatusSnapshot {

    private final long downloadStart;
    private final DownloadState state;
    private long loadingEnd = -1L;
    private long retryStart = -1L;
    private final Set<String> files = new HashSet<String>();
    private final Set<String> downloadedFiles = new HashSet<String>();

    public DownloadStatusSnapshot(long downloadStart, DownloadState state) {
        this.downloadStart = downloadStart;
        this.state = state;
    }

    /**
     * Counts a file once however many models use it. A model not initialized yet has no cache name
     * and is skipped.
     */
    public void add(String cacheName, IUpdateHandler<?> updateHandler) {
        if (cacheName == null) {
            return;
        }
        files.add(cacheName);
        if (updateHandler != null && updateHandler.isLoadComplete() && !updateHandler.hasError()) {
            downloadedFiles.add(cacheName);
        }
    }

    public int getDownloadedFiles() {
        return downloadedFiles.size();
    }

    public int getTotalFiles() {
        return files.size();
    }

    public DownloadState getState() {
        return state;
    }

    public long getDownloadStart() {
        return downloadStart;
    }

    public long getLoadingEnd() {
        return loadingEnd;
    }

    public void setLoadingEnd(long loadingEnd) {
        this.loadingEnd = loadingEnd;
    }

    public long getRetryStart() {
        return retryStart;
    }

    public void setRetryStart(long retryStart) {
        this.retryStart = retryStart;
    }
}
