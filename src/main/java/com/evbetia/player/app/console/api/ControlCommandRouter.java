/*
 * Each constant name is a command that can be called through the console's "method" parameter, and
 * each wraps its own handler. invoke delegates to that handler, which fills the shared result map
 * that the caller turns into JSON.
 */
package com.evbetia.player.app.console.api;

import com.evbetia.player.app.api.IPlayerApi;
import com.evbetia.player.app.api.data.PlayerInfoData;
import com.evbetia.player.util.TimeProvider;

import java.util.Map;

/**
 * table of invokeable methods for HTTP management console
 * 
 */
public enum ControlCommandRouter implements IControlCommandHandler {
	
	
	getPlayerInfo(new IControlCommandHandler() {
		@Override
		public void invoke(IPlayerApi api, Map<String, String> params, Map<String, Object> result) {
			PlayerInfoData info = api.getPlayerInfo();
			// Copies every field of the player info as a top-level entry in the response map.
			result.putAll(info.toMapFromFields());
		}
	}),
	getTime(new IControlCommandHandler() {
		@Override
		public void invoke(IPlayerApi api, Map<String, String> params, Map<String, Object> result) {
			// Time comes from TimeProvider rather than System, so it follows whatever clock that
			// provider uses.
			result.put("time", TimeProvider.currentTimeMillis());
		}
	}),
	;
	
	final IControlCommandHandler invoker;
	
	private ControlCommandRouter(IControlCommandHandler invoker) {
		this.invoker = invoker;
	}

	public void invoke(IPlayerApi api, Map<String, String> params, Map<String, Object> result) {
		invoker.invoke(api, params, result);
	}
}
