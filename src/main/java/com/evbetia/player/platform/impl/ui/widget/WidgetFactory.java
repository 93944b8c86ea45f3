package com.evbetia.player.platform.impl.ui.widget;

import com.evbetia.player.model.widget.ShapeWidgetModel;
import com.evbetia.player.model.widget.base.SocialImage;
import com.evbetia.player.ui.widget.DefaultWidgetFactory;
import com.evbetia.player.ui.widget.IWidget;

/**
 * The widget mapper of the Android platform: the default mapping plus the Android shape and
 * social image widgets.
 */
public class WidgetFactory extends DefaultWidgetFactory {

    public WidgetFactory() {
        super();
    }

    @Override
    protected Class<? extends IWidget<? extends ShapeWidgetModel>> getShapeWidgetClass() {
        return ShapeWidget.class;
    }

    @Override
    protected Class<? extends IWidget<? extends SocialImage>> getSocialImageWidgetClass() {
        return SocialImageWidget.class;
    }
}
