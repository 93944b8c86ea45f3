package com.evbetia.player.ui;

import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.ui.item.PlaylistItemPresenter;

/**
 * Told about playback progress: screen start, playlist rounds and the items as they start.
 */
public interface IPlayListener {

	void onScreenStart(ScreenPresenter screenPresenter);

	void onPlayListRoundComplete(PlaylistPresenter presenter);

	/**
	 * The item's presenter has been created and its transition is about to run.
	 */
	void onItemStarting(ScreenPresenter screenPresenter, PlaylistPresenter presenter,
			PlaylistItemPresenter<? extends PlaylistItem<?>> playlistItemPresenter);

	/**
	 * The transition has ended and the item is playing.
	 */
	void onItemStarted(ScreenPresenter screenPresenter, PlaylistPresenter presenter,
			PlaylistItemPresenter<? extends PlaylistItem<?>> playlistItemPresenter);

	/**
	 * The item is about to be replaced by the next one.
	 */
	void onItemCompleting(ScreenPresenter screenPresenter, PlaylistPresenter presenter,
			PlaylistItemPresenter<? extends PlaylistItem<?>> playlistItemPresenter);

}
