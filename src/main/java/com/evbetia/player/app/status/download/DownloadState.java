/*
 * Download stages, each carrying the lowercase name that is saved as "downloadState" in the
 * download status.
 */
package com.evbetia.player.app.status.download;

/**
 * Stage of a playlist content download.
 */
public enum DownloadState {
    DOWNLOADING("downloading"),
    RETRYING("retrying"),
    COMPLETE("complete");

    final String name;

    DownloadState(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
