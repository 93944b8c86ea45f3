package com.evbetia.player.ui.item;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.item.ErrorItem;
import com.evbetia.player.ui.PlaylistPresenter;

/**
 * Shows an error text in place of an item. For an ErrorItem the text is the model's error. For an
 * item that has no presenter, or whose presenter failed, it is the message given here; the model
 * is then of another item type, so it is used only through the base class.
 */
public class ErrorItemPresenter extends PlaylistItemPresenter<ErrorItem> {

	private final String errorMessage;

	public ErrorItemPresenter(PlaylistPresenter playlistPresenter, String errorMessage) {
		super(playlistPresenter);
		this.errorMessage = errorMessage;
		if (errorMessage != null) {
			logError(errorMessage);
		}
	}

	@Override
	protected void updateItemView(ModelUpdateInfo<? extends ErrorItem> updateInfo) {
		// Without a message the base class shows the model's error text.
		if (errorMessage != null) {
			setViewError(errorMessage);
		}
	}
}
