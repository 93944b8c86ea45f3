package com.evbetia.player.app.console.api;

import com.evbetia.player.app.api.IPlayerApi;

import java.util.Map;

/**
 * One command of the HTTP management console.
 */
public interface IControlCommandHandler {

	/**
	 * @param api player API to query
	 * @param params request parameters
	 * @param result map the command fills; it is sent back as the JSON reply
	 */
	void invoke(IPlayerApi api, Map<String, String> params, Map<String, Object> result);
}
