package com.evbetia.player.ui.widget.base;

import com.evbetia.player.ui.widget.RootWidget;

/**
 * A widget that holds child widgets; it leads them to the root of their widget tree.
 */
public interface IWidgetContainer {

	RootWidget getRoot();

}
