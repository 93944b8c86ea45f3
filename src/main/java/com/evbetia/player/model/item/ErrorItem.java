/*
 * Playlist item for a creative that could not be loaded, carrying an error text and, optionally,
 * scheduling fields copied from the item's raw JSON. The error text is normalized so that an empty
 * one becomes null. hasError is therefore true only for a non-empty text, and getErrorText returns
 * "" otherwise. It adds nothing to download status.
 */
package com.evbetia.player.model.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;

import org.apache.commons.lang.StringUtils;

public class ErrorItem extends PlaylistItem<ErrorItem> {


    String errorText;

    public ErrorItem(String creativeKey, String error) {
        this(creativeKey, error, null);
    }


    /**
     * With a null itemObject, only the creative key and error text are set.
     */
    public ErrorItem(String creativeKey, String error, JsonObject itemObject) {
        this.creativeKey = creativeKey;
        setErrorText(error);
        if (itemObject != null) {
            // Each field is read on its own; a bad value is logged and leaves only that field
            // null, while the others are still read.
            this.setPlaylistKey(getJsonString("playlistKey", itemObject));
            this.expireDate = getJsonString("expireDate", itemObject);
            this.startDate = getJsonString("startDate", itemObject);
            this.startReccurenceTime = getJsonInt("startReccurenceTime", itemObject);
            this.expireReccurenceTime = getJsonInt("expireReccurenceTime", itemObject);
            this.selectedReccurenceDays = getJsonInt("selectedReccurenceDays", itemObject);
        }
    }

    /**
     * Returns null for a missing or JSON-null entry, and also when Gson's getAsString throws, e.g.
     * for an object or array value.
     */
    private static String getJsonString(String name, JsonObject itemObject) {
        try {
            final JsonElement element = itemObject.get(name);
            if (element != null && !element.isJsonNull()) {
                return element.getAsString();
            }
        } catch (Exception ex) {
            AppContext.logger().error(ErrorItem.class, "error parsing entry for error item", ex);
        }
        return null;
    }

    /**
     * Returns null for a missing or JSON-null entry, and also when getAsInt throws, e.g. a
     * NumberFormatException for a non-numeric string.
     */
    private static Integer getJsonInt(String name, JsonObject itemObject) {
        try {
            final JsonElement element = itemObject.get(name);
            if (element != null && !element.isJsonNull()) {
                return element.getAsInt();
            }
        } catch (Exception ex) {
            AppContext.logger().error(ErrorItem.class, "error parsing entry for error item", ex);
        }
        return null;
    }

    @Override
    public synchronized boolean hasError() {
        return errorText != null;
    }

    @Override
    public synchronized String getErrorText() {
        return errorText != null ? errorText : "";
    }

    @Override
    public synchronized void setErrorText(String errorText) {
        // Both null and "" are stored as null; whitespace-only text is kept and still counts as an
        // error.
        this.errorText = StringUtils.isEmpty(errorText) ? null : errorText;
    }

    @Override
    public Type getType() {
        return Type.ERROR;
    }

    /**
     * An error item has nothing to download, so the snapshot is left unchanged.
     */
    @Override
    public void getDownloadStatus(DownloadStatusSnapshot downloadStatusSnapshot) {
        // do nothing
    }


}
