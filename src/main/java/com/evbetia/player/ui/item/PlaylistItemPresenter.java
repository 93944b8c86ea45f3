package com.evbetia.player.ui.item;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.ModelPresenterBase;
import com.evbetia.player.ui.PlaylistPresenter;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.ui.view.IView;

import org.apache.commons.lang3.StringUtils;

/**
 * Base presenter of Playlist item
 */
public abstract class PlaylistItemPresenter<Model extends PlaylistItem<Model>> extends ModelPresenterBase<Model> {

	PlaylistPresenter playlistPresenter;

	public PlaylistItemPresenter(PlaylistPresenter playlistPresenter) {
		this.playlistPresenter = playlistPresenter;
	}

	public PlaylistPresenter getPlaylistPresenter() {
		return playlistPresenter;
	}

	@Override
	public IView createView(IView contextView, Model model) {
		IView view = super.createView(contextView, model);

		// Requires playlistPresenter, which destroy() sets to null.
		playlistPresenter.getScreenPresenter().prepareWebPagePopup(model.getTouchPopup());
		
		return view;
	}
	
	
	/**
	 * Returns automatically calculated item duration if available. To make it work, item content must be initialized.
	 * @return  automatically calculated item duration or 0 if no content or content type not implemented
	 */	
	public long getAutoDuration() {
		return 0;
	}
	

	@Override
	public void start() {
		// Logs only on the first start; super.start() is called either way.
		if( !isStarted() ) {
			PlaylistItem item = getModel();
			if( getModel() != null )
				logInfo("playlist item start "+item.creativeKey+" '"+(!StringUtils.isEmpty(item.creativeLabel) ? item.creativeLabel : "")+"'");
			else 
				logError("playlist item start no model");
		}

		super.start();
	}

	@Override
	public void destroy() {
		super.destroy();
		// Cleared after super.destroy(); subclasses check it for null before reporting plays.
		playlistPresenter = null;
	}
	
	public boolean isPlayReportEnabled() {
		
		boolean result = false;
		
		// Both the global reporting switch and the item's collectStatistics must be on; with no
		// model the result is false.
		if( AppContext.getInstance().isReportingEnabled() ) {

			Model model = getModel();
			if(model != null)
				result = model.collectStatistics;

		}
		return result;
	}

	/**
	 * Returns dimensions of full screen of this item presenter view.
	 * 
	 * @return rectangle containing full screen dimensions
	 */
	public Rect getFullScreenPixelRect() {
		return Platform.UI.getFullScreenPixelRect(getView());
	}


}
