/*
 * Contract for a model presenter that also reports an automatic duration and refreshes its layout.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.ui.IModelPresenter;

public interface IWidget<Model extends WidgetModel<Model>> extends IModelPresenter<Model> {
    public long getAutoDuration();
    public boolean updateLayout(boolean force);
}
