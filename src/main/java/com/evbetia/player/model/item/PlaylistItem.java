/*
 * Common state and rules for one playlist entry, filled from JSON through the exposed fields and
 * bound to its screen and playlist by setup. Change detection compares two instances field by
 * field: modified covers schedule and playlist data, while contentModified covers only the content
 * timestamp. Popup and alignment settings are read from creativeProperties, a comma-separated
 * name=value string parsed once into a cached map. getTouchPopup also needs the screen given to
 * setup. Subclasses supply getType and getDownloadStatus.
 */
package com.evbetia.player.model.item;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.model.ScreenModel;
import com.evbetia.player.model.base.IMediaElement;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.ui.view.ScaleAlignment;
import com.evbetia.player.util.StringDateUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;

public abstract class PlaylistItem<Model extends PlaylistItem<Model>> extends ModelElement<Model> implements IMediaElement {

    /**
     * Creative property names read by getScaleTypeX and getScaleTypeY.
     */
    static final String CR_PROPERTY_DISPLAY_ALIGN_H = "displayAlignH";
    static final String CR_PROPERTY_DISPLAY_ALIGN_V = "displayAlignV";
    /**
     * Creative property names for the touch popup; the two delay values are given in seconds and
     * converted by WebPopupData.
     */
    private static final String POPUP_URL_PROPERTY = "touch.popupUrl";
    private static final String DISMISS_URL_PROPERTY = "touch.dismissUrlPattern";
    private static final String DISMISS_DELAY_PROPERTY = "touch.dismissDelay";
    private static final String DISMISS_URL_DELAY_PROPERTY = "touch.dismissUrlDelay";
    @Expose
    public int duration;
    @Expose
    public String orderKey;
    @Expose
    public boolean collectStatistics = false;
    @Expose
    public String creativeKey;
    @Expose
    public String creativeProperties = null;
    @Expose
    public String expireDate;
    @Expose
    public String startDate;
    @Expose
    public Boolean contentChanged;
    @Expose
    public Long modified;
    @Expose
    public String creativeLabel = null;
    /**
     * In modified, -1 and null count as the same recurrence value. formatItemLog treats 0 times as
     * unset and reads the days as a bit mask with bit i for day i.
     */
    @Expose
    public Integer startReccurenceTime;
    @Expose
    public Integer expireReccurenceTime;
    @Expose
    public Integer selectedReccurenceDays;
    @Expose
    public Boolean playOnlyOnEvent;
    @Expose
    public Boolean ignoreEventsWhilePlaying;
    @Expose
    public List<String> eventTypesList;
    @Expose
    public int slidePriority;
    /**
     * Set only through setup; getTouchPopup dereferences it, so setup must run before a popup is
     * requested.
     */
    private ScreenModel screen;
    private String playlistKey;
    /**
     * Lazy cache of the parsed creativeProperties, built on the first property lookup.
     */
    private Map<String, String> creativePropertyMap;
    protected boolean availableLocally = false;
    /**
     * Cached popup; stays null while no popup URL is configured, so the lookup repeats on each
     * call.
     */
    WebPopupData touchPopup;

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getOrderKey() {
        return orderKey;
    }

    public void setOrderKey(String orderKey) {
        this.orderKey = orderKey;
    }

    public String getCreativeKey() {
        return creativeKey;
    }

    public void setCreativeKey(String creativeKey) {
        this.creativeKey = creativeKey;
    }

    public String getPlaylistKey() {
        return playlistKey;
    }

    public void setPlaylistKey(String playlistKey) {
        this.playlistKey = playlistKey;
    }

    public void setup(ScreenModel screen, String playlistKey) {
        this.playlistKey = playlistKey;
        this.screen = screen;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public Boolean getContentChanged() {
        return contentChanged;
    }

    public void setContentChanged(Boolean contentChanged) {
        this.contentChanged = contentChanged;
    }

    /**
     * False until a handler is installed; after that the handler decides.
     */
    public synchronized boolean isLoadComplete() {
        IUpdateHandler<?> handler = getUpdateHandler();
        return handler != null ? handler.isLoadComplete() : false;
    }

    /**
     * Returns false for the same instance and true for null; otherwise any listed difference
     * counts. A contentChanged flag on this item, or the forced-reload test switch, also reports a
     * change regardless of the other item. getModifiedDate maps a null timestamp to 0, so null and
     * 0 compare equal here.
     */
    public boolean modified(PlaylistItem<?> otherItem) {
        return otherItem != this &&
                (otherItem == null
                        || !ObjectUtils.equals(duration, otherItem.duration)
                        || !ObjectUtils.equals(orderKey, otherItem.orderKey)
                        || !ObjectUtils.equals(creativeKey, otherItem.creativeKey)
                        // playlist keys are compared only when both items have one
                        || (playlistKey != null && otherItem.playlistKey != null && !ObjectUtils.equals(playlistKey, otherItem.playlistKey))
                        || !ObjectUtils.equals(expireDate, otherItem.expireDate)
                        || !ObjectUtils.equals(startDate, otherItem.startDate)
                        || !ObjectUtils.equals(getModifiedDate(), otherItem.getModifiedDate())
                        || !recurrenceValEqual(startReccurenceTime, otherItem.startReccurenceTime)
                        || !recurrenceValEqual(expireReccurenceTime, otherItem.expireReccurenceTime)
                        || !recurrenceValEqual(selectedReccurenceDays, otherItem.selectedReccurenceDays)
                        || Boolean.TRUE.equals(contentChanged)
                        || AppContext.TEST_FORCE_CACHED_RELOAD
                );
    }

    /**
     * Treats null and -1 as the same unset value: (null, -1) and (-1, null) are equal, while (-1,
     * 0) and (null, 0) are not.
     */
    private boolean recurrenceValEqual(Integer r1, Integer r2) {
        return ObjectUtils.equals(r1, r2) ||
                ObjectUtils.equals(r1, null) && ObjectUtils.equals(r2, -1) ||
                ObjectUtils.equals(r1, -1) && ObjectUtils.equals(r2, null);
    }

    public String getItemId() {
        // For creative "a.mp4" at order "3" this gives "a.mp4_3"; a null part appears as "null".
        return creativeKey + "_" + orderKey;
    }

    public boolean contentModified(PlaylistItem<?> otherItem) {
        // Unlike modified, this compares the raw timestamps, so null and 0 count as different
        // here.
        return otherItem != this && (otherItem == null || !ObjectUtils.equals(modified, otherItem.modified) || Boolean.TRUE.equals(contentChanged));
    }

    /**
     * Copies only these five fields; playlist key, timestamps, recurrence, properties and event
     * settings stay as they were.
     */
    public void assignPlaylistDataFrom(PlaylistItem<?> item) {
        duration = item.duration;
        orderKey = item.orderKey;
        creativeKey = item.creativeKey;
        expireDate = item.expireDate;
        startDate = item.startDate;
    }

    /**
     * Empty here; subclasses can override it to take over content from a replacement item.
     */
    public void assignContentFrom(PlaylistItem<?> item) {
    }

    public void setModifiedDate(long value) {
        modified = value;
    }

    public long getModifiedDate() {
        // A missing timestamp reads as 0.
        return modified != null ? modified : 0;
    }

    public String getExtension() {
        return FilenameUtils.getExtension(creativeKey);
    }

    @Override
    public String getKey() {
        return creativeKey;
    }

    @Override
    public IAppContext getAppContext() {
        return AppContext.getInstance();
    }

    @Override
    public void activateUpdate() {
    }

    @Override
    public void activateUpdateIfExpired() {
    }

    @Override
    public String getDisplayName() {
        return creativeLabel != null ? creativeLabel : "Item " + getOrderKey();
    }

    /**
     * All three checks must pass: the date range, the daily time window and the selected days.
     */
    public boolean isAllowedToPlay() {
        boolean isInRange = StringDateUtil.isCurrentDateBetween(startDate, expireDate);
        boolean isInRecurrence = StringDateUtil.isCurrentTimeWithinRecurrenceTime(startReccurenceTime, expireReccurenceTime);
        boolean isInDays = StringDateUtil.isCurrentDayWithinSelectedDays(selectedReccurenceDays);
        return isInRange && isInRecurrence && isInDays;
    }

    public String getSkipReason() {
        return null;
    }

    /**
     * Parses once and caches the result, so later changes to creativeProperties aren't seen. For
     * "a=1,b=x=y,c" the map is a→1, b→x=y, c→null, since only the first = splits. Parts aren't
     * trimmed, and a repeated name keeps its last value.
     */
    private Map<String, String> getCreativeProperties() {
        if (creativePropertyMap == null) {
            creativePropertyMap = new HashMap<String, String>();
            if (creativeProperties != null) {
                String[] entries = creativeProperties.split(",");
                for (String s : entries) {
                    String[] property = s.split("=", 2);
                    if (property.length > 0) {
                        String s1 = property.length > 1 ? property[1] : null;
                        creativePropertyMap.put(property[0], s1);
                    }
                }
            }
        }
        return creativePropertyMap;
    }

    public String getCreativeProperty(String name) {
        // Returns null when no property string is set, without building the map.
        return creativeProperties != null ? getCreativeProperties().get(name) : null;
    }

    /**
     * A missing or blank value gives null, and a value that doesn't parse is logged and also gives
     * null; for example "30" gives 30 but "3s" gives null.
     */
    public Long getCreativeLongProperty(String name) {
        String strValue = null;
        Long value = null;
        if (creativeProperties != null) {
            strValue = getCreativeProperties().get(name);
        }
        if (!StringUtils.isBlank(strValue)) {
            try {
                value = Long.parseLong(strValue);
            } catch (Exception e) {
                logWarning("can't parse " + name + " from " + strValue);
            }
        }
        return value;
    }

    public ScreenModel getScreen() {
        return screen;
    }

    public List<String> getEventTypesList() {
        return eventTypesList;
    }

    public void setEventTypesList(List<String> eventTypesList) {
        this.eventTypesList = eventTypesList;
    }

    public String getCreativeLabel() {
        return creativeLabel;
    }

    public Boolean getPlayOnlyOnEvent() {
        return playOnlyOnEvent == null ? false : playOnlyOnEvent;
    }

    public void setPlayOnlyOnEvent(Boolean playOnlyOnEvent) {
        this.playOnlyOnEvent = playOnlyOnEvent;
    }

    public Boolean getIgnoreEventsWhilePlaying() {
        return ignoreEventsWhilePlaying == null ? false : ignoreEventsWhilePlaying;
    }

    public void setIgnoreEventsWhilePlaying(Boolean ignoreEventsWhilePlaying) {
        this.ignoreEventsWhilePlaying = ignoreEventsWhilePlaying;
    }

    public int getSlidePriority() {
        return slidePriority;
    }

    public void setSlidePriority(int slidePriority) {
        this.slidePriority = slidePriority;
    }

    /**
     * Built once on first use and reused; returns null, without caching, when no popup URL is set.
     */
    public WebPopupData getTouchPopup() {
        if (touchPopup == null) {
            String webPagePopupUrl = getCreativeProperty(POPUP_URL_PROPERTY);
            if (webPagePopupUrl == null || webPagePopupUrl.isEmpty()) {
                return null;
            }
            // The URL goes through the screen's text transform, which needs setup to have run.
            webPagePopupUrl = screen.transformText(webPagePopupUrl);
            String dismissPatternStr = getCreativeProperty(DISMISS_URL_PROPERTY);
            Pattern dismissUrlPattern = null;
            // A missing or invalid dismiss pattern is caught and logged, leaving the pattern null.
            try {
                dismissUrlPattern = Pattern.compile(dismissPatternStr);
            } catch (Exception ex) {
                logWarning("can't parse " + DISMISS_URL_PROPERTY + " from " + dismissPatternStr, ex);
            }
            touchPopup = new WebPopupData(webPagePopupUrl, getCreativeLongProperty(DISMISS_DELAY_PROPERTY),
                    dismissUrlPattern, getCreativeLongProperty(DISMISS_URL_DELAY_PROPERTY));
        }
        return touchPopup;
    }

    /**
     * The raw property value, possibly null, is passed to ScaleAlignment for each axis.
     */
    public ScaleAlignment getScaleTypeX() {
        return ScaleAlignment.getAlignH(getCreativeProperty(CR_PROPERTY_DISPLAY_ALIGN_H));
    }

    public ScaleAlignment getScaleTypeY() {
        return ScaleAlignment.getAlignV(getCreativeProperty(CR_PROPERTY_DISPLAY_ALIGN_V));
    }

    /**
     * Builds a one-line summary after the creative label, leaving out blank or placeholder dates,
     * zero or null recurrence times and empty day sets.
     */
    public String formatItemLog() {
        StringBuilder log = new StringBuilder();

        // The all-zero start string and the 9999 expiry string are skipped as placeholders, as are
        // blank values.
        if (!StringUtils.isBlank(startDate) && !"0000-00-00 00:00:00".equals(startDate)) {
            log.append(" start=").append(FastDateFormat.getInstance("dd/MM/yy HH::mm:ss")
                    .format(StringDateUtil.stringToDate(startDate)));
        }
        if (!StringUtils.isBlank(expireDate) && !"9999-12-30 00:00:00".equals(expireDate)) {
            log.append(" expir=").append(FastDateFormat.getInstance("dd/MM/yy HH::mm:ss")
                    .format(StringDateUtil.stringToDate(expireDate)));
        }
        if (startReccurenceTime != null && startReccurenceTime != 0) {
            Date t = StringDateUtil.secToDayTime(startReccurenceTime);
            log.append(" rec.start=").append(FastDateFormat.getInstance("HH::mm:ss").format(t));
        }
        if (expireReccurenceTime != null && expireReccurenceTime != 0) {
            Date t = StringDateUtil.secToDayTime(expireReccurenceTime);
            log.append(" rec.expir=").append(FastDateFormat.getInstance("HH::mm:ss").format(t));
        }
        // Bit i of the mask marks day i. A mask of 5 (binary 101) gives "0,2,", and the trailing
        // comma is cut below, giving rec.days=(0,2).
        String recurrenceDays = "";
        if (selectedReccurenceDays != null) {
            for (int i = 0; i < 7; ++i) {
                if ((selectedReccurenceDays & (1 << i)) != 0) {
                    recurrenceDays += i + ",";
                }
            }
        }
        if (!StringUtils.isBlank(recurrenceDays)) {
            log.append(" rec.days=(").append(recurrenceDays);
            log.setLength(log.length() - 1);
            log.append(")");
        }
        return getCreativeLabel() + log.toString();
    }

    /**
     * Adds this item's download state to the snapshot; media items report their cache name and
     * handler.
     */
    public abstract void getDownloadStatus(DownloadStatusSnapshot downloadStatusSnapshot);

    public abstract Type getType();

    /**
     * Kind reported by getType; VideoItem reports MOVIE.
     */
    public enum Type {
        CONTENT, MOVIE, PHOTO, ERROR
    }
}
