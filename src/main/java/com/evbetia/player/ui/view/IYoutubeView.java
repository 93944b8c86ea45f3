package com.evbetia.player.ui.view;

/**
 * Plays one YouTube video.
 */
public interface IYoutubeView extends IRegionView {

	interface YoutubeErrorListener {
		void onShowError(String message);
	}

	/**
	 * True when the view has to sit in the root overlay, outside the scaled widget tree.
	 */
	boolean isOverlay();

	void setErrorListener(YoutubeErrorListener listener);

	void start();

	void stop();

	void destroy();

}
