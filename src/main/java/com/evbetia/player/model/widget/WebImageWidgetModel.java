/*
 * Shows an image downloaded from a URL that may contain template expressions. The expanded URL
 * gets an HTTP update handler refreshing every two hours into a cache entry derived from the URL.
 * When the template's value changes, the handler is rebuilt and updates are reactivated. mapModel
 * redirects widgets whose URL starts with INPUT_CAPTURE_URL to VideoCaptureWidgetModel.
 */
package com.evbetia.player.model.widget;

import com.google.common.base.Preconditions;
import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.base.IMediaFile;
import com.evbetia.player.model.script.TemplateEngine;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.widget.base.WidgetModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class WebImageWidgetModel extends WidgetModel<WebImageWidgetModel> implements IMediaFile, WidgetModel.DynamicModelMapper {

    private static final int REFRESH_PERIOD = 2 * 60 * 60 * 1000;
    static final String INPUT_CAPTURE_URL = "http://static.content.example/playerapp/capture/input";

    @Expose
    public String imageUrl;

    private String imageExpandedUrl;

    private String cacheName;

    private List<TemplateEngine.ITemplate> templates = new ArrayList<TemplateEngine.ITemplate>();

    /**
     * setImageExpandedUrl deactivates updates when the URL changes, so the listener reactivates
     * them afterwards.
     */
    TemplateEngine.ITemplateListener templateChangeListener = new TemplateChangeListener() {

        @Override
        protected void onContentChange(CharSequence content) {
            setImageExpandedUrl(content.toString());
            activateUpdate();
        }

    };

    @Override
    public void init(int order) {
        super.init(order);

        // Expansion and handler creation happen only on the first init.
        if (getUpdateHandler() == null) {
            setImageExpandedUrl(evaluateTemplate(imageUrl, templateChangeListener, templates).toString());
        }

    }

    private void setImageExpandedUrl(String imageExpandedUrl) {
        Preconditions.checkNotNull(imageExpandedUrl);
        if (!imageExpandedUrl.equals(this.imageExpandedUrl)) {
            if (!imageExpandedUrl.startsWith("http")) {
                imageExpandedUrl = "http://" + imageExpandedUrl;
            }
            this.imageExpandedUrl = imageExpandedUrl;

            deactivateUpdate();

            // Each distinct URL gets its own ".png" cache entry named by its hash; a changed URL
            // replaces the handler and resets the 7,200,000 ms interval.
            cacheName = "webImage" + File.separator + HttpBinaryUpdateHandler.createCacheName(imageExpandedUrl) + ".png";
            HttpBinaryUpdateHandler<WebImageWidgetModel> ih = new HttpBinaryUpdateHandler<WebImageWidgetModel>(this, imageExpandedUrl, cacheName, true, null);
            setUpdateHandler(ih);
            setUpdateInterval(REFRESH_PERIOD);
        }
    }

    public String getCacheName() {
        return cacheName;
    }

    @Override
    public File getMedia() {
        // Null until a URL has been set, or while the image is not yet cached.
        return getCacheName() != null ? AppContext.getInstance().getCacheManager().getCachedFileIfExists(getCacheName()) : null;
    }

    @Override
    public Class<? extends WidgetModel<?>> mapModel() {
        return (!StringUtils.isEmpty(imageUrl) &&
                imageUrl.startsWith(INPUT_CAPTURE_URL)) ? VideoCaptureWidgetModel.class : null;
    }
}
