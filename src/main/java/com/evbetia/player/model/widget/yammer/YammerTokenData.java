package com.evbetia.player.model.widget.yammer;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;

/**
 * Yammer login of the widget ("tokenData" in the widget JSON). YammerApi passes both values to the
 * backend proxy as userId and atk.
 */
public class YammerTokenData extends ModelData {

	@Expose
	String token;
	@Expose
	String userId;

	public String getToken() {
		return token;
	}

	public String getUserId() {
		return userId;
	}
}
