package com.evbetia.player.ui.view;

/**
 * Overlay that shows the load progress of one model element.
 */
public interface ILoadingView extends IContainerView {

	/**
	 * A negative loaded value means the download is queued. With a positive size the progress is
	 * shown as a percentage of it, otherwise as the amount loaded.
	 */
	void setProgress(String displayName, int size, int loaded);

}
