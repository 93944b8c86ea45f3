package com.evbetia.player.app.api;

import com.evbetia.player.app.api.data.PlayerInfoData;

/**
 * Player control API answered by the running player (main process).
 */
public interface IPlayerApi {

	/**
	 * Current identity, screen and status of the player.
	 */
	PlayerInfoData getPlayerInfo();
}
