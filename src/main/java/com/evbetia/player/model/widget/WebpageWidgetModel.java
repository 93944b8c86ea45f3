/*
 * Shows a web page whose URL may contain template expressions. init installs a NotifyUpdateHandler
 * and stores the expanded form of the inherited URL. A template change replaces that URL and
 * dispatches a content update. getUrl returns the expanded URL instead of the raw one, so it is
 * null before init.
 */
package com.evbetia.player.model.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.script.TemplateEngine;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.widget.base.BrowserWidgetModel;
import com.evbetia.player.model.widget.base.WidgetModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Webpage widget model.
 */
public class WebpageWidgetModel extends BrowserWidgetModel<WebpageWidgetModel> {
    private String expandedUrl;

    private List<TemplateEngine.ITemplate> templates = new ArrayList<TemplateEngine.ITemplate>();

    TemplateEngine.ITemplateListener templateChangeListener = new WidgetModel.TemplateChangeListener() {

        @Override
        protected void onContentChange(CharSequence content) {
            // The new URL is stored before dispatching, so anything reacting to the update reads
            // it through getUrl.
            expandedUrl = content.toString();
            dispatchUpdate(ModelUpdateInfo.UPDATE_CONTENT);
        }

    };

    @Override
    public void init(int order) {
        super.init(order);

        if (getUpdateHandler() == null) {
            setUpdateHandler(new NotifyUpdateHandler<WebpageWidgetModel>(this));
            // super.getUrl() is called explicitly because this class overrides getUrl to return
            // the expanded value.
            expandedUrl = evaluateTemplate(super.getUrl(), templateChangeListener, templates).toString();
        }
    }

    @Override
    public String getUrl() {
        return expandedUrl;
    }
}
