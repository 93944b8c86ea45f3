/*
 * Shows one image file for a playlist item. Once the model's load is complete, updateItemView
 * creates a file image view and starts a load sized to the full-screen rectangle.
 * PhotoLoadListener then clears or sets the view error and calls presenterState.onPrepared(),
 * which releases a listener registered through prepareTransitionTo. A TimeCounter measures display
 * time from start to stop, is not run for images in error, and is reported to the
 * PlaylistPresenter when a started presenter stops.
 */
package com.evbetia.player.ui.item;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.item.PhotoItem;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.PlaylistPresenter;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IFileImageView;
import com.evbetia.player.ui.view.ISizeable;
import com.evbetia.player.ui.view.ScaleAlignment;
import com.evbetia.player.util.TimeCounter;

import java.io.File;
import java.lang.ref.WeakReference;

public class PhotoItemPresenter extends PlaylistItemPresenter<PhotoItem> implements ISizeable { 

	/**
	 * Created once per presenter; the null check in updateItemView stops later model updates from
	 * loading the image again.
	 */
	private IFileImageView view = null;

	int displayWidth = 0;
	int displayHeight = 0;

	TimeCounter playCounter = new TimeCounter(2 * 1000);
	
	public PhotoItemPresenter(PlaylistPresenter playlistPresenter) {
		super(playlistPresenter);
	}

	@Override
	protected void updateItemView(ModelUpdateInfo<? extends PhotoItem> updateInfo) {
		
		if( view == null &&	getModel().isLoadComplete() ) {
			PhotoItem photoItem = getModel();

			view = Platform.UI.createFileImageView(getPresenterView());
			view.setDimensions(-1, -1);
			view.setKeepAspectRatio(true);

			// Scale is set only when the model gives at least one axis, and a missing axis
			// defaults to FIT_CENTER, so (null, X) becomes (FIT_CENTER, X).
			ScaleAlignment sx = photoItem.getScaleTypeX();
			ScaleAlignment sy = photoItem.getScaleTypeY();
			if( sx != null || sy != null) {
				if( sx == null ) sx = ScaleAlignment.FIT_CENTER;
				if( sy == null ) sy = ScaleAlignment.FIT_CENTER;
				view.setScaleType(sx, sy);
			}

			getPresenterView().addView(view);

			File imgFile = photoItem.getMedia();
			// The image is decoded for the full-screen pixel size, not for displayWidth and
			// displayHeight.
			Rect rect = getFullScreenPixelRect();
			// The listener holds this presenter only through a weak reference, so a pending load
			// does not keep a discarded presenter reachable.
			view.setImageLoadListener( new PhotoLoadListener(this) );
			view.loadImage(imgFile.getAbsolutePath(), rect.width(), rect.height(), true);
		}

	}

	@Override
	public void setSize(int w, int h) {
		// Non-positive sizes are ignored and positive ones are raised to at least 16, so (10, 600)
		// is stored as (16, 600).
		if( displayWidth != w  || displayHeight != h) {
			if( w > 0 && h > 0 ) {
				this.displayWidth = Math.max(w, 16);
				this.displayHeight = Math.max(h, 16);
			}
		}
	}

	@Override
	public void start() {
		// A second start is ignored, so the counter is not reset during a play.
		if( isStarted() ) 
			return;
		
		if( isLogDebug() ) {
			if( getModel() != null ) {
				File imgFile = getModel().getMedia();
				if( isLogDebug() )
					logDebug("starting image "+imgFile+" "+(imgFile != null ? imgFile.length() + " bytes " : ""));
			} else {
				logWarning("not initialized on start");
			}
		}

		// hasError() is only checked here; a load that fails later resets the counter in
		// onFailure.
		playCounter.reset();
		if(!hasError())
			// do not count error pictures
			playCounter.start(); 
		
		super.start();
	}
	
	@Override
	public void stop() {
		// Only a started presenter reports, so stop without start sends nothing.
		if( isStarted() ) {
			reportPlayEnd();
			super.stop();
		}
	}
	
	@Override
	public void prepareTransitionTo(
			ITransitionable.OnPrepareListener listener,
			TransitionType transitionType, 
			TransitionConf config) {
		// No immediate callback: the listener waits for presenterState.onPrepared(), which the
		// load listener calls after either success or failure.
		presenterState.setOnPreparedListener(listener);
	}
	
	@Override
	public void destroy() {
		super.destroy();
		if(view != null){
			view.destroy();
			view.removeFromParent();
			view = null;
		} else {
			logDebug("photo item destroy(): no view to destroy");
		}
	}
	
	/**
	 * Ends the counter and reports its total time and count when reporting is enabled and the
	 * model collects statistics. Otherwise it logs the skipped play, and it resets the counter in
	 * every case.
	 */
	private void reportPlayEnd() {
		
		playCounter.end();
		
		PlaylistItem playlistItem = getModel();
		if( isPlayReportEnabled() && playCounter.getCount() > 0 &&
			playlistPresenter != null && playlistItem != null && playlistItem.collectStatistics ) {
			logDebug("report play end "+playCounter.getCount() + " " + playCounter.getTotalTime());
			playlistPresenter.reportPlay(
				playlistItem.getPlaylistKey(), 
				playlistItem.getCreativeKey(), 
				playCounter.getTotalTime(), 
				playCounter.getCount());
		} 
		else if( playCounter.getCount() > 0 ) {
			logDebug("skip report play end (reporting disabled) " + playCounter.getCount() + " " + playCounter.getTotalTime());
		}
		
		playCounter.reset();
	}

	public TimeCounter getPlayerCounter() {
		return playCounter;
	}

	static class PhotoLoadListener implements IFileImageView.IImageLoadListener {

		WeakReference<PhotoItemPresenter> widgetRef = null;

		PhotoLoadListener(PhotoItemPresenter widget) {
			widgetRef = new WeakReference<PhotoItemPresenter>( widget );
		}

		@Override
		public void onSuccess(IFileImageView view) {
			// Both load outcomes mark the presenter prepared; reset() then clears the reference,
			// so later callbacks on this listener find no presenter.
			PhotoItemPresenter widget = widgetRef != null ? widgetRef.get() : null;
			if( widget != null) {
				widget.clearViewError();

				PhotoItem model = widget.getModel();
				if( model != null )
					model.setErrorText(null);
				widget.setViewError(null);

				widget.presenterState.onPrepared();
			}

			reset();
		}

		@Override
		public void onFailure(IFileImageView view, String errorText) {
			PhotoItemPresenter widget = widgetRef.get();
			if(widget != null) {
				widget.playCounter.reset(); // do not count error pictures
				// The error text joins the item's display name with the decoder's message.
				widget.setViewError( widget.getModel().getDisplayName() + ": could not decode image ("+errorText+")" );

				widget.presenterState.onPrepared();
			}

			reset();
		}

		public void reset() {
			if( widgetRef != null ) widgetRef.clear();
			widgetRef = null;
		}
	}


}
