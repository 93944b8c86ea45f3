package com.evbetia.player.ui.widget.base;

import com.evbetia.player.ui.view.IView;

/**
 * Counts the clicks on a widget for its play report.
 */
public interface IClicksReporter {

	void reportClick(IView.TouchEvent touchEvent);

}
