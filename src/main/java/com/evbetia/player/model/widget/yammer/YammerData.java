package com.evbetia.player.model.widget.yammer;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;
import com.evbetia.player.model.widget.base.SocialMessageFormat;

/**
 * Settings of a Yammer scroll widget ("yammerData" in the widget JSON).
 */
public class YammerData extends ModelData {

	/**
	 * Message feed type, passed to the backend proxy as messageType.
	 */
	@Expose
	String type;
	/**
	 * Messages shown; 0 means 10, at most 20.
	 */
	@Expose
	int maxEntryCount;
	/**
	 * Minutes between reloads.
	 */
	@Expose
	int reloadInterval;
	@Expose
	SocialMessageFormat messageFormat;
	@Expose
	YammerTokenData tokenData;

	public YammerTokenData getTokenData() {
		return tokenData;
	}

	/**
	 * Messages have no title: the sender's name stands in for it.
	 */
	public String formatYammerTitle(YammerMessage message) {
		return message.getUserName();
	}

	public String formatYammerText(YammerMessage message) {
		return message.getText();
	}
}
