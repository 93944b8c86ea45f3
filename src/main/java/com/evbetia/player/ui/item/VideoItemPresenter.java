/*
 * Plays a video file for a playlist item through a platform video presenter view. createVideo
 * builds the view once the model's load is complete, or later from start(). destroyVideo removes
 * the view whenever stop runs while one exists, so a restart builds a fresh view.
 * OnPresenterPlayListener carries the view's events back: play start clears errors, errors set the
 * view error, play end reports the view's own TimeCounter, and prepared or suspended callbacks
 * release the listeners stored by the transition methods. Size changes reach the view as root
 * scale.
 */
package com.evbetia.player.ui.item;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.item.VideoItem;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.PlaylistPresenter;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.ISizeable;
import com.evbetia.player.ui.view.IVideoPresenterView;
import com.evbetia.player.ui.view.ScaleAlignment;
import com.evbetia.player.util.TimeCounter;

import java.io.File;

public class VideoItemPresenter extends PlaylistItemPresenter<VideoItem> implements ISizeable { 

	/**
	 * Prefix of the view error set when the model has no media; createVideo clears only errors
	 * that begin with it once media appears.
	 */
	public static final String ERROR_NO_MEDIA = "no media loaded";


	IVideoPresenterView videoPresenterView;
	protected OnPresenterPlayListener playerListener = new OnPresenterPlayListener();
	
	int width = 0;
	int height = 0;

	public VideoItemPresenter(PlaylistPresenter playlistPresenter) {
		super(playlistPresenter);
	}

	@Override
	protected void updateItemView(ModelUpdateInfo<? extends VideoItem> updateInfo) {
		
		// Builds only when no view exists yet, so repeated model updates do not replace a playing
		// video.
		if( videoPresenterView == null && 
			getModel().isLoadComplete() ) {
			
			createVideo();			
		}
	}

	protected void createVideo() {
		
		// An existing view is stopped and removed first, so at most one video view is attached.
		destroyVideo();
		
		VideoItem videoItem = getModel();
		if( videoItem == null || getPresenterView() == null ) 
			return ;
		
		File media = videoItem.getMedia();
		if(media != null) {
			String viewError = getViewError();
			if(viewError != null && viewError.startsWith(ERROR_NO_MEDIA))
				clearViewError();

			// The second argument false makes the file readable by all users, not only its owner.
			media.setReadable(true, false);
			videoPresenterView = createVideoPresenter(media);

			videoPresenterView.setPlayListener(playerListener);

			ScaleAlignment sx = videoItem.getScaleTypeX();
			ScaleAlignment sy = videoItem.getScaleTypeY();
			if( sx != null || sy != null ) {
				if( sx == null ) sx = ScaleAlignment.FIT_CENTER;
				if( sy == null ) sy = ScaleAlignment.FIT_CENTER;
				videoPresenterView.setScaleType(sx, sy);
			}
			
			videoPresenterView.setVolume(videoItem.getSoundVolume());
			
			// Root scale is applied only once a positive size is known; later changes go through
			// updateRootScale in setSize.
			if( width > 0 && height > 0 )
				videoPresenterView.setRootScale( width, height, 1.0f, 1.0f);
			
			// init() runs after the listener, scale and volume are set and before the view joins
			// the presenter view.
			videoPresenterView.init();

			getPresenterView().addView(videoPresenterView);
		}
		else { 
			//no media
			setViewError(ERROR_NO_MEDIA+" "+getModel().getDisplayName() );
		}		
	}

	
	/**
	 * Factory for the video view; subclasses can override it.
	 */
	protected IVideoPresenterView createVideoPresenter(File media) {
		return Platform.UI.createVideoView( getView(), media );
	}
	


	@Override
	public void beforeTransitionFrom(TransitionType transitionType) {
		super.beforeTransitionFrom(transitionType);
		if( videoPresenterView != null ) 
			videoPresenterView.beforeTransitionFrom(transitionType);
	}

	
	@Override
	public void beforeTransitionTo(TransitionType transitionType) {
		super.beforeTransitionTo(transitionType);
		if( videoPresenterView != null ) 
			videoPresenterView.beforeTransitionTo(transitionType);
	}


	protected void destroyVideo() {
		if( videoPresenterView != null ) {
			videoPresenterView.stop(); 
			videoPresenterView.setPlayListener(null);
			videoPresenterView.removeFromParent();
			videoPresenterView = null;
		}
	}

	
	@Override
	public void start() {
		
		// A repeated start is ignored. Because stop destroys the view, a restart normally goes
		// through createVideo below.
		if( isStarted() ) return;
		
		super.start();

		if( getModel().getMedia() != null ) {
			File videoFile = getModel().getMedia();
			if( isLogDebug() )
				logDebug("starting video "+videoFile+" "+(videoFile != null ? videoFile.length() + " bytes " : ""));
			if( videoPresenterView == null )
				createVideo();
			if( videoPresenterView != null ) {
				videoPresenterView.beforeStart();
				videoPresenterView.start();
			}
		} else {
			logError("video start - no media");
		}
	}

	@Override
	public void stop() {

		// The view is destroyed even when the presenter was never started.
		if( videoPresenterView != null ) 
			destroyVideo(); 

		if( isStarted() ) {
			super.stop();

			if( getModel().getMedia() != null )
				logDebug("video stop "+getModel().getMedia().getName());
		}	
	}

	@Override
	public void prepareTransitionTo(
			ITransitionable.OnPrepareListener preparedListener,
			TransitionType transitionType,
			TransitionConf transitionConf) {

		// With a view, readiness is signalled later through the player listener's onPrepared;
		// without one, the base presenter handles it.
		if(videoPresenterView != null)
			presenterState.setOnPreparedListener(preparedListener);
		else 
			super.prepareTransitionTo(preparedListener, transitionType, transitionConf);
	}
	
	@Override
	public void prepareTransitionFrom(
			ITransitionable.OnSuspendListener suspendedListener,
			TransitionType transitionType) {
		if(videoPresenterView != null) {
			presenterState.setOnSuspendedListener(suspendedListener);
			// The flag passed is true for every transition type except COVER.
			videoPresenterView.suspend( !TransitionType.COVER.equals(transitionType) );
		} else 
			super.prepareTransitionFrom(suspendedListener, transitionType);
	}

	
	@Override
	public boolean canTransitTo(TransitionType transitionType) {
		// Without a view no transition is allowed either way; there is no fallback to the base
		// result.
		return videoPresenterView != null ? videoPresenterView.canTransitTo() : false;
	}

	
	@Override
	public boolean canTransitFrom(TransitionType transitionType) {
		return videoPresenterView != null ? 
			videoPresenterView.canTransitFrom(!TransitionType.COVER.equals(transitionType)) : false;
	}

	/**
	 * Receives the counter kept by the video view and reports it when reporting is enabled, the
	 * count is above zero and the model collects statistics; the counter is reset afterwards in
	 * every case.
	 */
	protected void reportPlayEnd(TimeCounter playCounter) {
		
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
	
	protected class OnPresenterPlayListener implements IVideoPresenterView.IVideoPlayerListener {
		
		/**
		 * Enclosing presenter, used by every callback below.
		 */
		VideoItemPresenter thisPresenter = VideoItemPresenter.this;
		
		@Override
		public void onPlayStarting(int videoWidth, int videoHeight) {

			VideoItem videoItem = thisPresenter.getModel();
			if(videoItem != null){
				videoItem.setErrorText(null);
			}
			
			thisPresenter.clearViewError();
		}
		
		@Override
		public void onPlayError(String errorText, int what, int extra) {
			// The message names the item by its order key; the same text is logged and set as the
			// view error.
			String errMsg = "Playlist item "+getModel().getOrderKey()+": could not play video (" + errorText + ")";
			logError(errMsg);
			thisPresenter.setViewError(errMsg);
		}
		
		@Override
		public void onPlayEnd(TimeCounter playCounter) {
			thisPresenter.reportPlayEnd(playCounter);
		}
		
		@Override
		public void onPrepared() {
			thisPresenter.presenterState.onPrepared();
		}
		
		@Override
		public void onSuspended() {
			thisPresenter.presenterState.onSuspended();
		}
	}
	
	@Override
	public void setSize(int w, int h) {
		// The size is stored even while no view exists, so createVideo can apply it later.
		if( width != w || height != h ) {

			width = w;
			height = h;

			if( videoPresenterView != null )
				videoPresenterView.updateRootScale(width, height, 1.0f, 1.0f);
		}
	}



	
	
}
