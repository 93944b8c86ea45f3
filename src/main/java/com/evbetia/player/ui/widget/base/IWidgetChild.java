package com.evbetia.player.ui.widget.base;

/**
 * A widget that knows the container it sits in. The parent is set before the widget builds its
 * view, and set to null when the widget is removed.
 */
public interface IWidgetChild {

	void setParent(IWidgetContainer parent);

}
