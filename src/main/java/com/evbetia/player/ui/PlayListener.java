/*
 * Counts playback events for later inspection: screens started, playlist rounds completed and
 * items started, while the completing and starting callbacks are ignored. The counters are plain
 * ints with no synchronization. The round and item counters increase for every presenter passed
 * in, without checking which playlist it is.
 */
package com.evbetia.player.ui;

import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.ui.item.PlaylistItemPresenter;

public class PlayListener implements IPlayListener {
	
	int screenCount;
	int mainPlaylistRoundCount;
	int mainPlaylistItemCount;

	@Override
	public void onScreenStart(ScreenPresenter screenPresenter) {
		screenCount++;
	}

	@Override
	public void onPlayListRoundComplete(PlaylistPresenter presenter) {
		mainPlaylistRoundCount++;
	}

	@Override
	public void onItemStarted(ScreenPresenter screenPresenter,
			PlaylistPresenter presenter,
			PlaylistItemPresenter<? extends PlaylistItem<?>> playlistItemPresenter) {
		mainPlaylistItemCount++;
	}

	@Override
	public void onItemCompleting(ScreenPresenter screenPresenter,
			PlaylistPresenter presenter,
			PlaylistItemPresenter<? extends PlaylistItem<?>> playlistItemPresenter) {
				
	}

	@Override
	public void onItemStarting(ScreenPresenter screenPresenter,
			PlaylistPresenter presenter,
			PlaylistItemPresenter<? extends PlaylistItem<?>> playlistItemPresenter) {
		
	}

	public int getScreenCount() {
		return screenCount;
	}

	public int getMainPlaylistRoundCount() {
		return mainPlaylistRoundCount;
	}

	public int getMainPlaylistItemCount() {
		return mainPlaylistItemCount;
	}

}
