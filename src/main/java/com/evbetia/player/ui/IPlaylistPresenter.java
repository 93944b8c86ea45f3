package com.evbetia.player.ui;

import com.evbetia.player.app.event.PlaylistItemTrigger;

/**
 * The part of the playlist presenter that event sources use.
 */
public interface IPlaylistPresenter {

	/**
	 * Shows the trigger's item out of band, if the item now playing lets it interrupt.
	 * @param doNotReport true when the event has already been reported
	 */
	void onEvent(PlaylistItemTrigger playlistItemTrigger, boolean doNotReport);

	void reportEvent(String eventType, long value);

}
