package com.evbetia.player.model.widget;

/**
 * Ustream widget: a web page showing the stream's embed url, which makes it a video page.
 */
public class UstreamWidgetModel extends WebpageWidgetModel {
}
