package com.evbetia.player.ui.view;

/**
 * Scrolls a text through its view.
 */
public interface IRollingTextPresenter {

	IView getView();

	void updateText(CharSequence text);

	void updateScale(float scaleX, float scaleY);

	/**
	 * Starts the scrolling, or continues it after a pause.
	 */
	void resume();

	/**
	 * Stops the scrolling for good.
	 */
	void terminate();

}
