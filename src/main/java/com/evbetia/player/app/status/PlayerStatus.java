/*
 * Holds the viewer's current play and screen state in volatile fields that the player updates
 * through setters. getStatusMap reads them into an ordered map for the JSON report, and
 * printStatus reads them into a one-line log summary. Time setters stamp TimeProvider's current
 * time rather than taking a value. The download and HDMI groups are added to the map as nested
 * maps under their own status names, after the player's own keys.
 */
package com.evbetia.player.app.status;

import com.evbetia.player.app.status.download.DownloadStatus;
import com.evbetia.player.app.status.hdmi.HdmiStatus;
import com.evbetia.player.util.TimeProvider;
import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Runtime state of the player, sent as JSON with the monitor reports. Times are ms since the
 * epoch, 0 while not set.
 */
public class PlayerStatus {

    public enum PlayState {
        /**
         * toString of these constants gives the lowercase strings "started" and "stopped" that
         * appear in the JSON.
         */
        started,
        stopped
    }

    /**
     * Gson instances are thread-safe, so one shared instance serves every report.
     */
    private static final Gson GSON = new Gson();

    private final DownloadStatus downloadStatus = new DownloadStatus();
    private final HdmiStatus hdmiStatus = new HdmiStatus();

    private volatile PlayState playState = PlayState.stopped;
    private volatile long lastPlayingTime;

    private volatile String screenName;
    private volatile long screenStartTime;
    private volatile long screenLastChangeTime;
    private volatile long screenLastNetCheckTime;
    private volatile long screenLastNetOkTime;

    private volatile int playlistIndex;
    /**
     * Starts at -1, the same no-item value the setter accepts, so a fresh status reports that no
     * item is playing.
     */
    private volatile int playItemIndex = -1;
    private volatile int playRoundCount;
    private volatile long playItemLastChangeTime;
    private volatile String rotatorStatus;

    public DownloadStatus getDownloadStatus() {
        return downloadStatus;
    }

    public HdmiStatus getHdmiStatus() {
        return hdmiStatus;
    }

    public PlayState getPlayState() {
        return playState;
    }

    public void setPlayState(PlayState playState) {
        this.playState = playState;
    }

    /**
     * Heartbeat of the viewer while it plays.
     */
    public void updateLastPlayingTime() {
        lastPlayingTime = now();
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void setScreenStartTime() {
        screenStartTime = now();
    }

    public void setScreenLastChangeTime() {
        screenLastChangeTime = now();
    }

    public void setScreenLastNetCheckTime() {
        screenLastNetCheckTime = now();
    }

    public void setScreenLastNetOkTime() {
        screenLastNetOkTime = now();
    }

    /**
     * @param itemIndex -1 when no item plays
     */
    public void setPlayItemIndex(int playlistIndex, int itemIndex) {
        this.playlistIndex = playlistIndex;
        this.playItemIndex = itemIndex;
    }

    public void setPlayRoundCount(int playRoundCount) {
        this.playRoundCount = playRoundCount;
    }

    /**
     * Synchronized because ++ is a read-modify-write; volatile alone could lose increments made at
     * the same time.
     */
    public synchronized void incrementPlayRoundCount() {
        playRoundCount++;
    }

    public void setPlayItemLastChangeTime() {
        playItemLastChangeTime = now();
    }

    /**
     * Debug text of the playlist rotation, written only to the log.
     */
    public void setRotatorStatus(String rotatorStatus) {
        this.rotatorStatus = rotatorStatus;
    }

    private static long now() {
        return TimeProvider.currentTimeMillis();
    }

    /**
     * A new map is built on each call in a fixed key order; unset times appear as 0, and
     * rotatorStatus is left out.
     */
    Map<String, Object> getStatusMap() {
        Map<String, Object> status = new LinkedHashMap<String, Object>();
        status.put("playState", playState.toString());
        status.put("lastPlayingTime", lastPlayingTime);
        status.put("screenName", screenName);
        status.put("screenStartTime", screenStartTime);
        status.put("screenLastChangeTime", screenLastChangeTime);
        status.put("screenLastNetCheckTime", screenLastNetCheckTime);
        status.put("screenLastNetOkTime", screenLastNetOkTime);
        status.put("playlistIndex", playlistIndex);
        status.put("playItemIndex", playItemIndex);
        status.put("playRoundCount", playRoundCount);
        status.put("playItemLastChangeTime", playItemLastChangeTime);
        // Each group adds one key holding its own map, for example "downloadStatus" mapped to the
        // download values.
        for (IStatus group : new IStatus[]{downloadStatus, hdmiStatus}) {
            status.put(group.getStatusName(), group.getStatusMap());
        }
        return status;
    }

    /**
     * @return the state as a JSON object, e.g. {"playState":"started","lastPlayingTime":...,
     * "downloadStatus":{...},"hdmiStatus":{"hdmiState":"connected"}}
     */
    public String getPlayerStatusJson() {
        return GSON.toJson(getStatusMap());
    }

    /**
     * Appends a one-line summary for the log, with durations since each time, then the rotation
     * text if any.
     */
    public void printStatus(StringBuilder out) {
        long now = now();
        out.append("state=").append(playState);
        out.append(", screen=").append(screenName);
        out.append(", started ").append(ago(now, screenStartTime));
        out.append(", changed ").append(ago(now, screenLastChangeTime));
        out.append(", net check ").append(ago(now, screenLastNetCheckTime));
        out.append(", net ok ").append(ago(now, screenLastNetOkTime));
        // Prints playlist and item index, for example "0/-1" while no item plays.
        out.append(", playing ").append(playlistIndex).append('/').append(playItemIndex);
        out.append(" round ").append(playRoundCount);
        out.append(", item changed ").append(ago(now, playItemLastChangeTime));
        out.append(", download=").append(downloadStatus.getStatusMap());
        if (rotatorStatus != null) {
            out.append(rotatorStatus);
        }
    }

    private static String ago(long now, long time) {
        // An unset time of 0 prints "never"; a time 65000 ms ago prints "00:01:05 ago".
        return time > 0 ? formatDurationTime(now - time) + " ago" : "never";
    }

    /**
     * @param durationMs duration in ms
     * @return e.g. "02:03:04" or "1d 02:03:04" from a day on
     */
    public static String formatDurationTime(long durationMs) {
        // Integer division drops the remaining milliseconds, so 1999 ms counts as 1 second.
        long seconds = durationMs / 1000L;
        long days = seconds / 86400L;
        // Hours wrap at 24 because whole days are shown separately. For example, 93784000 ms gives
        // 93784 s: 1 day, 26 % 24 = 2 hours, 3 minutes and 4 seconds, so "1d 02:03:04".
        String time = String.format(Locale.US, "%02d:%02d:%02d", (seconds / 3600L) % 24L, (seconds / 60L) % 60L, seconds % 60L);
        return days > 0 ? days + "d " + time : time;
    }
}
