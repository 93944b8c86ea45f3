/*
 * Web page view that loads a URL, optionally with HTTP basic auth, and notifies page listeners of
 * location changes. It carries overlay, event, scrollbar, hardware layer and transition-in flags.
 */
package com.evbetia.player.ui.view;

import com.evbetia.player.ui.widget.base.IScalable;

public interface IWebPageView extends IView, IRegionView, IScalable {

	/**
	 * Callback class with an empty default, so a subclass overrides only onLocationChange.
	 */
	public static class WebPageListener {

		public void onLocationChange(String location) {

		}
	}

	boolean isOverlay();

	long getLastTouchTimestamp();

	void setOverlay(boolean isOverlay);

	void setDisableEvents(boolean websiteDisableEvents);

	void setDisableScrollbars(boolean websiteDisableScrollbars);

	void setEnableHardwareLayer(boolean enabled);

	public boolean isDisableScrollbars();

	public boolean isEnableTransitionIn();

	public void setEnableTransitionIn(boolean isTransition);

	void setHttpBasicAuth(String username, String password);

	void loadUrl(String location);

	void addPageListener(WebPageListener webPageListener);

	void destroy();

	void stop();

}
