package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.view.InputCapture;
import com.evbetia.player.util.HttpUtil;

import java.util.Collections;
import java.util.Map;

/**
 * Shows live video input (camera, video-in). It comes as its own widget, or as a web image whose
 * url is the input capture url (see WebImageWidgetModel.mapModel); the query parameters of that
 * url (source, resolution, keepAspectRatio, showDebugInfo) then override the fields.
 */
public class VideoCaptureWidgetModel extends WidgetModel<VideoCaptureWidgetModel> {
    /**
     * Input to capture; the first ';' separated field selects the device.
     */
    @Expose
    public String source;
    /**
     * Capture resolution "WIDTHxHEIGHT" to use instead of the one the device offers.
     */
    @Expose
    public String resolution;
    @Expose
    public boolean showDebugInfo;
    @Expose
    public String imageUrl;

    private InputCapture.CaptureViewParams captureParams;

    public synchronized InputCapture.CaptureViewParams getCaptureParams() {
        if (captureParams == null) {
            int queryStart = imageUrl != null ? imageUrl.indexOf('?') : -1;
            Map<String, String> query = queryStart >= 0
                    ? HttpUtil.parseQueryParameters(imageUrl.substring(queryStart + 1))
                    : Collections.<String, String>emptyMap();
            InputCapture.CaptureViewParams params = new InputCapture.CaptureViewParams();
            params.source = query.containsKey("source") ? query.get("source") : source;
            params.keepAspectRatio = query.containsKey("keepAspectRatio")
                    ? Boolean.parseBoolean(query.get("keepAspectRatio"))
                    : keepAspectRatio == null || keepAspectRatio;
            params.overrideResolution = parseResolution(query.containsKey("resolution") ? query.get("resolution") : resolution);
            params.showDebugInfo = query.containsKey("showDebugInfo") ? Boolean.parseBoolean(query.get("showDebugInfo")) : showDebugInfo;
            captureParams = params;
        }
        return captureParams;
    }

    public boolean isShowDebugInfo() {
        return getCaptureParams().showDebugInfo;
    }

    /**
     * @return null when the value is not "WIDTHxHEIGHT"
     */
    private PointF parseResolution(String value) {
        if (value != null) {
            String[] size = value.toLowerCase().split("x");
            if (size.length == 2) {
                try {
                    return new PointF(Float.parseFloat(size[0].trim()), Float.parseFloat(size[1].trim()));
                } catch (NumberFormatException e) {
                    logWarning("invalid capture resolution " + value);
                }
            }
        }
        return null;
    }
}
