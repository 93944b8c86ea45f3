package com.evbetia.player.ui.view;

/**
 * Web page view for pages that play video.
 */
public interface IWebVideoPageView extends IWebPageView {

}
