package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.widget.base.WidgetModel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * YouTube video widget. The video is given by its id, or by a video page url.
 */
public class YoutubeWidgetModel extends WidgetModel<YoutubeWidgetModel> {
    /**
     * Finds the id in watch ("v=ID"), short ("youtu.be/ID") and embed ("embed/ID", "/v/ID") urls.
     */
    private static final Pattern VIDEO_ID_IN_URL = Pattern.compile("(?:[?&]v=|youtu\\.be/|/embed/|/v/)([A-Za-z0-9_-]+)");

    @Expose
    public String videoId;
    @Expose
    public String url;

    /**
     * @return videoId if set, else the id found in url, else url as it is
     */
    public String getVideoId() {
        if (videoId != null && !videoId.isEmpty()) {
            return videoId;
        }
        if (url != null) {
            Matcher matcher = VIDEO_ID_IN_URL.matcher(url);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return url;
    }
}
