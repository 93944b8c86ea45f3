package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.update.NotifyUpdateHandler;

/**
 * Stands in for a widget that can't be shown (unknown or broken widget data); it carries the
 * error to show in its place.
 */
public class ErrorWidgetModel extends WidgetModel<ErrorWidgetModel> {

    public ErrorWidgetModel(String errorText) {
        setUpdateHandler(new NotifyUpdateHandler<ErrorWidgetModel>(this));
        setErrorText(errorText);
    }
}
