/*
 * Presents a playlist item whose content is a root widget tree. When the model's content object
 * changes, updateItemView discards any previous RootWidget and builds a new one inside two
 * full-size container views added to the presenter view. Size changes, start and stop, transition
 * steps and duration queries go to that widget when it exists, and otherwise fall back to the base
 * presenter or an immediate callback. A TimeCounter measures play time from start to stop, and
 * stop reports it to the PlaylistPresenter. Widgets report their own plays through reportPlay.
 */
package com.evbetia.player.ui.item;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.item.CompositeItem;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.widget.RootWidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.PlaylistPresenter;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.ISizeable;
import com.evbetia.player.ui.widget.RootWidget;
import com.evbetia.player.util.TimeCounter;

public class CompositeItemPresenter extends PlaylistItemPresenter<CompositeItem> implements ISizeable {

	/**
	 * Content object the current rootWidget was built from; updateItemView compares it by
	 * identity, so an update carrying the same object does nothing.
	 */
	RootWidgetModel rootWidgetModel;
	RootWidget rootWidget;
	/**
	 * Last size given to setSize, kept so that a widget created later starts with it; zero until
	 * the first call.
	 */
	int width = 0;
	int height = 0;
	
	TimeCounter playCounter = new TimeCounter(2 * 1000);
	
	public CompositeItemPresenter(PlaylistPresenter playlistPresenter) {
		super(playlistPresenter);
	}

	/**
	 * Creates the root widget and its view containers for the current model content.
	 */
	@Override
	protected void updateItemView(ModelUpdateInfo<? extends CompositeItem> updateInfo) {
		CompositeItem compositeItem = getModel();
		
		IContainerView contentView = getPresenterView();
		// Returns early when there is no content, or when the content object is the same instance
		// as before, so repeated model updates do not rebuild the widget tree.
		if( compositeItem.playerContent == null || 
			rootWidgetModel == compositeItem.playerContent.contentObject ) { 
			return;	 
		}
		
		// A leftover widget is stopped, destroyed and detached before the replacement is built, so
		// two widget trees never share the content view.
		if(rootWidget != null) {
			logError("root view expected to be  null, destroying");
			rootWidget.stop();
			rootWidget.destroy();
			contentView.removeView( rootWidget.getView() );
			rootWidget = null;
		}
		
		RootWidgetModel widgetModel = compositeItem.playerContent.contentObject;
		// Stored even when null, so a later update whose content object is also null matches by
		// identity and returns early.
		rootWidgetModel = widgetModel;
		if(widgetModel != null ) {
			IContainerView widgetViewContainer = Platform.UI.createContainerView(contentView);
			widgetViewContainer.setDimensions(-1, -1);
			IContainerView topViewContainer = Platform.UI.createContainerView(contentView);
			topViewContainer.setDimensions(-1, -1);
			
			rootWidget = new RootWidget(this, widgetViewContainer, topViewContainer);
			// setSize only forwards to an existing widget, so the recorded size is applied here.
			rootWidget.setSize(width, height);
			
			widgetViewContainer.addView( rootWidget.createView(contentView, widgetModel), 0);
			contentView.addView(widgetViewContainer);
			contentView.addView(topViewContainer);
			
			// If the item is already playing when new content arrives, the widget starts at once
			// instead of waiting for start().
			if( isStarted() )
				rootWidget.start();
		}		
		
	}

	@Override
	public void setSize(int width, int height){
		
		// Only a real change is stored and forwarded; repeated setSize(1920, 1080) calls after the
		// first do nothing.
		if( this.width != width || this.height != height ) {
			this.width = width;
			this.height = height;
			
			if(this.rootWidget != null)
				this.rootWidget.setSize(width, height);
		}
	}
	
	@Override
	public void start() {
		// Reset before starting, so time from an earlier run is not carried over. The counter only
		// runs when a widget exists, so an item without content reports no play.
		playCounter.reset();
		super.start();
		
		if(rootWidget != null) {
			rootWidget.start();
			playCounter.start();
		}
	}

	@Override
	public void stop() {
		// The counter is ended first and read after the base stop. A report needs a count above
		// zero and statistics enabled on the model, and the counter is reset in every case.
		playCounter.end();
		super.stop();

		if(rootWidget != null)
			rootWidget.stop();
		
		PlaylistItem playlistItem = getModel();
		if( isPlayReportEnabled() && playCounter.getCount() > 0 &&
			playlistPresenter != null && playlistItem != null && playlistItem.collectStatistics ) {

			playlistPresenter.reportPlay( playlistItem.getPlaylistKey(), playlistItem.getCreativeKey(), playCounter.getTotalTime(), playCounter.getCount() );
		}
		
		playCounter.reset();
	}

	@Override
	public void prepareTransitionTo(
			final OnPrepareListener preparedListener,
			TransitionType transitionType,
			TransitionConf transitionConf) {

		// The caller's listener is wrapped so that it fires only when the widget itself reports
		// prepared, and it receives this presenter rather than the widget; without a widget it is
		// told at once.
		if(rootWidget != null)
			rootWidget.prepareTransitionTo(
					new OnPrepareListener() {

						@Override
						public void onPrepared(ITransitionable presenter) {
							if( presenter == rootWidget )
								preparedListener.onPrepared(CompositeItemPresenter.this);
							else
								logWarning("onPrepared: unexpected presenter "+presenter);
						}
					},
				transitionType, transitionConf);
		else
			preparedListener.onPrepared(this);
	}

	@Override
	public void prepareTransitionFrom(
			final OnSuspendListener suspendedListener,
			TransitionType transitionType) {
		// Same wrapping for suspension: the caller gets this presenter once the widget reports
		// itself suspended.
		if(rootWidget != null)
			rootWidget.prepareTransitionFrom(
					new OnSuspendListener() {

						@Override
						public void onSuspended(ITransitionable presenter) {
							if( presenter == rootWidget )
								suspendedListener.onSuspended(CompositeItemPresenter.this);
							else
								logWarning("onSuspended: unexpected presenter "+presenter);
						}
					},
				transitionType);
		else
			suspendedListener.onSuspended(this);
	}
	
	@Override
	public void beforeTransitionFrom(TransitionType transitionType) {
		if(rootWidget != null)
			rootWidget.beforeTransitionFrom(transitionType);
	}

	@Override
	public void beforeTransitionTo(TransitionType transitionType) {
		if(rootWidget != null)
			rootWidget.beforeTransitionTo(transitionType);
	}

	
	@Override
	public boolean canTransitFrom(TransitionType transitionType) {
		return rootWidget != null ? 
				rootWidget.canTransitFrom(transitionType) :
				super.canTransitFrom(transitionType);
	}

	
	@Override
	public boolean canTransitTo(TransitionType transitionType) {
		return rootWidget != null ? 
				rootWidget.canTransitTo(transitionType) :
				super.canTransitTo(transitionType);
	}

	@Override
	public void destroy() {
		// The widget is destroyed before the base destroy, which clears playlistPresenter.
		if(rootWidget != null) {
			rootWidget.destroy();
			rootWidget = null;
		}
		super.destroy();
	}
	
	/**
	 * Called by widgets inside this item. It adds the item's playlist and creative keys and
	 * forwards the widget's values when the model collects statistics; unlike stop(), it does not
	 * check isPlayReportEnabled.
	 */
	public void reportPlay(String mediaKey, String widgetName, int width, int height, String flags, long duration, int count, int clickCount) {
		
		CompositeItem playlistItem = getModel();
		if(playlistPresenter != null && playlistItem != null && playlistItem.collectStatistics)
			playlistPresenter.reportPlay(
				playlistItem.getPlaylistKey(), 
				playlistItem.getCreativeKey(), 
				mediaKey, 
				widgetName,
				width, height, flags, duration, count, clickCount);
	}

	@Override
	public long getAutoDuration() {
		// Zero when there is no widget, the same as the base default.
		return rootWidget != null ? rootWidget.getAutoDuration() : 0;
	}

	
}
