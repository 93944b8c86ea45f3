package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.base.WidgetModel;

/**
 * Tells which widget class presents a widget model class.
 */
public interface IWidgetMapper {

    /**
     * @return the widget class for exactly this model class, or null when there is none
     */
    Class<? extends IWidget<?>> getWidgetClass(Class<? extends WidgetModel<?>> modelType);

}
