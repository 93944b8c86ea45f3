package com.evbetia.player.ui;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.event.PlaylistItemTrigger;
import com.evbetia.player.app.status.PlayerStatus;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.PlaylistItemRotator;
import com.evbetia.player.model.PlaylistModel;
import com.evbetia.player.model.PlaylistRotator;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.item.VideoItem;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.item.ErrorItemPresenter;
import com.evbetia.player.ui.item.PlaylistItemPresenter;
import com.evbetia.player.ui.transition.IPresenterTransition;
import com.evbetia.player.ui.transition.ITransitionDefinition;
import com.evbetia.player.ui.transition.ITransitionEndListener;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.view.IRegionView;
import com.evbetia.player.ui.view.ISizeable;
import com.evbetia.player.util.Strings;
import com.evbetia.player.util.TimeProvider;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Presenter that plays the items of a {@link PlaylistModel} one after another.
 */
public class PlaylistPresenter extends ModelPresenterBase<PlaylistModel> implements IPlaylistPresenter, ISizeable
{

	/**
	 * Listener interface to receive notifications from PlaylistPresenter about its work
	 */
	public interface OnPlaylistFinishListener
	{
		/**
		 * Called when playlist round finished. Returns true to play next item, false to stop playing.
		 * @param presenter presenter reporting the playlist round finish
		 */
		public boolean onPlaylistFinish(PlaylistPresenter presenter);
		public boolean onPlaylistItemFinish(PlaylistPresenter presenter);		
	}

	public PlaylistPresenter(ScreenPresenter presenter)
	{
		screenPresenter= presenter;
		// The appContext field initializer has already run at this point, since Java runs field
		// initializers before the constructor body. A value of -1 leaves an override disabled.
		overrideDuration= appContext.getSharedStore().getEnvConf().getLong("overridePlaylistItemDuration", -1L);
		overrideTransitionDuration= appContext.getSharedStore().getEnvConf().getLong("overridePlaylistTransitionDuration", -1L);
	}
	
	
	/**
	 * Set size for the player screen. This size is used when creating slide view
	 * @param width screen width (in pixels)
	 * @param height screen height (in pixels)
	 */
	@Override
	public void setSize(int width, int height)
	{
		// Only a real change is forwarded. Presenters created later receive the stored size in
		// playNextItem.
		if (width != this.width || height != this.height) 
		{
			this.width = width;
	        this.height = height;
			if (currentPresenter instanceof ISizeable) 
			{
				((ISizeable) currentPresenter).setSize(width, height);
			}
		}
	}

	
	/**
	 * Called in the moment when model updates. It results in recreating of views.
	 */
	@Override
	protected void updateItemView(ModelUpdateInfo<? extends PlaylistModel> updateInfo)
	{
		if(isLogDebug())
			logDebug("updateItemView");
		
		// This returns early unless the update carries LOAD_COMPLETE, no update is already pending, and
		// the model instance actually changed.
		if (!updateInfo.hasUpdateType(ModelUpdateInfo.LOAD_COMPLETE) || 
				pendingUpdate || 
				getModel() == getOldModel())
			return;
		
		boolean wasPlaying = isStarted();
		// This local shadows the field. The field starts false, so the first update after
		// construction always takes the full rebuild branch.
		boolean wasLoaded = this.wasLoaded && playlistRotator != null;
		this.wasLoaded = true;
		// A full rebuild drops play state. If resuming is enabled, the rotator is seeked to the
		// playlist and item recorded by playNextItem, and playing restarts only if it was running.
		// A suspended presenter stays suspended, because startPlay does not schedule while
		// suspended.
		if(!wasLoaded || !wasPlaying || isSuspended)			
		{
			stopPlay();
			updateFromModel();		
			if(appContext.getSharedStore().isResumePlaylist() && getModel().getRecentPlaylistKey() != null)
			{
				String resumePlaylistKey = getModel().getRecentPlaylistKey();
				String resumeItemKey = getModel().getRecentPlaylistItemKey();
				playlistRotator.seekTo(resumePlaylistKey, resumeItemKey);
			}
			if(wasPlaying)
				startPlay();	
		}
		else
			if(wasPlaying)
			{
				// During live play the model is not swapped mid-item. pendingUpdate makes
				// onTransitionEnd rebuild instead of scheduling. It also makes further
				// updateItemView calls return early until updateFromModel clears it.
				clearSchedule();
				pendingUpdate = true;

				// in some cases playlist can be already updated or in the process of the update
				if(!transitionStarted)
				{		
					if(isLogTrace())
						logTrace("updateItemView: playlist not in transition, start update immediately");
					updateFromModelAndPlay();
				}
				else
				{
					if(isLogTrace())
						logTrace("updateItemView: playlist is in transition, will reload on transition end");
				}						
			}
			else
			{
				stopPlay();
				updateFromModel();
			}
	}
	
	private void updateFromModel()
	{
		playlistRotator=  new PlaylistRotator(getModel());
		pendingUpdate = false;
	}
	
	private void updateFromModelAndPlay()
	{
		updateFromModel();
		playNextItem(true);
	}


	/**
	 * Starts playing the playlist
	 */
	@Override
	public void start()
	{
		if (isStarted())
			return;		
		super.start();
		startPlay();
	}
	
	
	/**
	 * Stops playing the playlist
	 */
	@Override
	public void stop()
	{
		if (!isStarted())
			return;
		stopPlay();
		super.stop();
	}

	protected void startPlay()
	{
		if (playlistRotator == null)
			updateFromModel();
		itemTransition = Platform.UI.createPresenterTransition(getScreenColor());
		// The index pair (0, -1) is the status value used whenever no item rotator is active.
		appContext.getPlayerStatus().setPlayItemIndex(0,-1);
		appContext.getPlayerStatus().setPlayRoundCount(0);
		if(!getModel().getMainPlaylistItems().isEmpty())
		{
			if(isLogDebug())
			{
				logDebug("startPlay");
				if(playlistRotator!=null)
					logDebug(playlistRotator.getItemsLog());
			}			
			// While suspended nothing is scheduled; resume() starts playback.
			if(!isSuspended)
				scheduleNextItemIn(0);
		}
	}


	protected void stopPlay()
	{	
		// The pending invoker is cleared before presenters are destroyed, so a queued switch
		// cannot run against them; they are stopped while still attached, so the callbacks their
		// views posted are removed too. Zeroing the start time keeps a later getNextItem from
		// charging play time.
		clearSchedule();
		destroyCurrentPresenter();
		if(getPresenterView()!=null)
			getPresenterView().removeAllViews();
		currentItem = null;
		if(isLogDebug())
			logDebug("stopPlay");
		if (itemTransition != null) 
		{
			itemTransition.reset();
			itemTransition = null;
		}				
		if (playlistRotator != null) 
		{				
			playlistRotator.reset();
			playlistRotator = null;			
		}
		playStartElapsedTime = 0;
	}
	   
    public void suspend()
    {
    	// Unlike stopPlay, the rotator and transition are kept, so resume continues from the
    	// rotator's position. Resume forces a switch past any auto duration.
    	if(!isSuspended)
    	{
			clearSchedule();
			// stopped while still attached, so the callbacks its views posted are removed too
			destroyCurrentPresenter();
			if(getPresenterView()!=null)
				getPresenterView().removeAllViews();
			currentItem = null;
			if(playStartElapsedTime > 0 && playlistRotator != null && playlistRotator.getItemRotator() != null)
				playlistRotator.addPlayTime(TimeProvider.elapsedRealtime() - playStartElapsedTime, playlistRotator.getItemRotator());
			playStartElapsedTime = 0;
			isSuspended = true;    		
    	}
    }
    
    public void resume()
    {
    	if(isSuspended)
    	{
    		isSuspended = false;
    		playNextItem(true);
    	}
    }
    
	private void destroyCurrentPresenter()
	{
		destroyItemPresenter(currentPresenter);
		currentPresenter = null;
	}


	/**
	 * Stops playing the playlist item and destroys its presenter
	 * @param itemPresenter item presenter to destroy
	 */
	protected void destroyItemPresenter(IModelPresenter<?> itemPresenter)
	{
		if (itemPresenter != null)
		{
			if(isLogDebug())
				logDebug("stopping and removing view " + itemPresenter.getClass().getSimpleName() + " " + 
						(itemPresenter.getModel() != null ? itemPresenter.getModel().getDisplayName():""));
			// Throwable is caught so a failing presenter cannot break the item switch or stopPlay.
			// stop() runs before the view is removed, and destroy() runs last.
			try
			{
				itemPresenter.stop();
				if (itemPresenter.getView() != null)
				{
					getPresenterView().removeView(itemPresenter.getView());					
				} 
				itemPresenter.destroy();
			}
			catch(Throwable ex)
			{
				logError("error destroying presenter " + itemPresenter.getClass().getSimpleName(), ex);
			}		
		}
	}

	
	/**
	 * Adds listener for playlist events
	 * @param listener
	 */
	public void addOnFinishListener(OnPlaylistFinishListener listener)
	{
		if (onPlaylistFinishListeners == null)
			onPlaylistFinishListeners = new ArrayList<OnPlaylistFinishListener>(1);
		onPlaylistFinishListeners.add(listener);
	}
	
	
	/**
	 * Removes listener for playlist events
	 * @param listener
	 */
	public void removeOnFinishListener(OnPlaylistFinishListener listener)
	{
		if (onPlaylistFinishListeners != null)
			onPlaylistFinishListeners.remove(listener);
	}
	
	/**
	 * Adds listener for playlist events
	 * @param listener
	 */
	public void addPlayListener(IPlayListener listener)
	{
		if (playListeners == null)
			playListeners = new ArrayList<IPlayListener>(1);
		playListeners.add(listener);
	}
	
	
	/**
	 * Removes listener for playlist events
	 * @param listener
	 */
	public void removePlayListener(IPlayListener listener)
	{
		if (playListeners != null)
			playListeners.remove(listener);
	}
	
	
	
	/**
	 * Notifies all listeners of the current playlist that round has finished
	 * @return true if playlist must start again, false otherwise
	 */
	protected boolean onPlaylistEnd()
	{
		boolean res = true;
		if (onPlaylistFinishListeners != null && !onPlaylistFinishListeners.isEmpty()) 			
		{				
			// Every listener is called even after one returns false, and any single false stops
			// playback. The round count is incremented regardless of the result.
			for (OnPlaylistFinishListener listener : onPlaylistFinishListeners) {
				if(!listener.onPlaylistFinish(this))
					res = false;
			}	
		}
		if (playListeners != null && !playListeners.isEmpty()) 			
		{				
			for (IPlayListener listener : playListeners) {
				listener.onPlayListRoundComplete(this);
			}	
		}
		appContext.getPlayerStatus().incrementPlayRoundCount();
		return res;
	}	

	/**
	 * Notifies all listeners of the current playlist that playlist item is has finished
	 * @return true if playlist must start again, false otherwise
	 */
	protected boolean onItemEnd()
	{		
		// The trigger is reported once, when its own item finishes. Marking it finished keeps a
		// still-active trigger from replaying its creative.
		PlaylistItemTrigger trig = playlistRotator.getPlaylistItemTrigger();
		if(trig != null && trig.isTriggered() && 
				!trig.isFinishedPlay() && 
				currentItem == trig.getPlaylistItem())
		{
			trig.setFinishedPlay(true);		//to make sure in case the trigger remains active, it won't be used to play the trigger creative again				
			EventsHandler.getInstance().onTrigger(trig);
		}
		boolean res = true;
		if (onPlaylistFinishListeners != null && !onPlaylistFinishListeners.isEmpty()) 			
		{				
			for (OnPlaylistFinishListener listener : onPlaylistFinishListeners) {
				if(!listener.onPlaylistItemFinish(this))
					res = false;
			}	
		}
		if (playListeners != null && !playListeners.isEmpty()) 			
		{				
			for (IPlayListener listener : playListeners) {
				listener.onItemCompleting(screenPresenter, this, currentPresenter);
			}	
		}		
		return res;
	}	
	
	
	/**
	 * Checks whether playlist is finished when switching to the next item
	 * @param nextItem next item which will be played
	 * @return true if playlist can continue, false otherwise
	 */
	protected boolean onNextItem(PlaylistItem<?> nextItem)
	{
		boolean doContinue = true;
		// No end callbacks fire on the first item or when the same item is picked again. The round
		// end is checked only when the item-end handlers allow continuing.
		if(currentItem != null && nextItem != currentItem)
		{
			doContinue = onItemEnd();		
			if(playlistRotator.isRoundFinished() && doContinue)
			{
				doContinue = onPlaylistEnd();
			}
		}
		return doContinue;
	}
	
	/**
	 * Return next item to play in the playlist
	 * @return next item
	 */
	protected PlaylistItem<?> getNextItem()
	{	
		if(playStartElapsedTime > 0 && playlistRotator.getItemRotator() != null)
		{
			// Elapsed time is charged to the item rotator that was active. This must happen before
			// nextItem(), which changes what getItemRotator() returns. Resetting the start time
			// stops the same interval from being added twice.
			long playDuration = TimeProvider.elapsedRealtime() - playStartElapsedTime;			
			playlistRotator.addPlayTime(playDuration, playlistRotator.getItemRotator());					
			playStartElapsedTime = 0;
			updateDebugRotatorStatus();	
		}
				
		playlistRotator.nextItem();
		PlaylistItem<?> nextItem = playlistRotator.getItem();
		
		
		// skipping items which are not allowed to be played
        nextItem = skipUnplayableItems(nextItem);
		
		if (nextItem != currentItem) 
		{
			appContext.getPlayerStatus().setPlayItemLastChangeTime();
			
			PlaylistItemRotator itemRotator = playlistRotator.getItemRotator();
			if(itemRotator!=null)
				appContext.getPlayerStatus().setPlayItemIndex(itemRotator.getPlaylistIndex(), itemRotator.getItemIndex());
			else
				appContext.getPlayerStatus().setPlayItemIndex(0,-1);
		}
		else
			if(nextItem!=null)
				if(!nextItem.isAllowedToPlay())
            		nextItem = null;
			
		return nextItem;
	}

	/**
	 * Skips items which have a skip reason or, when skipping incomplete slides is enabled,
	 * are not completely loaded. If the search ends on an incomplete item, the current item is returned.
	 * @param nextItem
	 * @return
	 */
	private PlaylistItem<?> skipUnplayableItems(PlaylistItem<?> nextItem) 
	{
		boolean skipIncomplete = appContext.getSharedStore().isSkipIncompleteSlides();		
		if(nextItem!=null && (
				skipIncomplete && !nextItem.isCompletelyLoaded() ||
				nextItem.getSkipReason()!=null
					)
		){			
			boolean notifyOnSkip = appContext.getSharedStore().isNotifyOn() && appContext.getSharedStore().isSkipIncompleteSlidesNotify();			
			PlaylistItem<?> nextFirstItem = nextItem;
			// The loop stops on the current item (it is accepted as is), on null, or after a full
			// cycle back to the first skipped item. Stopping at the full cycle is what ends the
			// loop when every item is unplayable.
			while(
					nextItem!=null && 
					nextItem!=currentItem &&
					(
							skipIncomplete && !nextItem.isCompletelyLoaded() ||
							nextItem.getSkipReason()!=null
					)
			){

				if(nextItem.getSkipReason()==null)
					showIncompleteNotification(nextItem);
				else
					if(notifyOnSkip)
						showNotification("'" + nextItem.getCreativeLabel() +"' is skipped, " + nextItem.getSkipReason() );
				
				nextItem.activateUpdateIfExpired();
	        	playlistRotator.nextItem();
	        	nextItem = playlistRotator.getItem();
	        	if(nextItem==nextFirstItem)
	        		break;	// we looped - return the item we started with instead of null
        	}
        	
        	// An incomplete item can only remain here after a full cycle or when it is the current
        	// item. In either case the current item, possibly null, is replayed instead.
        	if(
        			skipIncomplete &&
        			nextItem!=null &&
        			!nextItem.isCompletelyLoaded()			// we are here if we looped and returned to the same item which wasn't loaded yet
        	){
        		// Failed downloads are retried here only when no background retry is configured,
        		// the player is online, and the item has finished its loading attempts.
        		if(
        				!appContext.getSharedStore().isRetryFailedDownloads() &&     // noone else will retry downloading - we will
        				!appContext.getSharedStore().isWorkingOffline() &&			// if offline, no retry will help
        				nextItem.isLoadingElementsFinished()
        		)
        			nextItem.retryFailedDownloads();
        		
        		nextItem = currentItem;			// play current item if it is the only incomplete item
        	}        	        	
		}
		return nextItem;
	}
	
	private void showIncompleteNotification(PlaylistItem<?> item) 
	{
		if(isLogDebug() || appContext .getSharedStore().isSkipIncompleteSlidesNotify())
		{
			StringBuilder notification = new StringBuilder("Skipping incomplete item ");
			notification.append(item.getDisplayName());
			String itemError = item.getErrorText();
			if(!StringUtils.isEmpty(itemError))
			{
				notification.append(" - item error ");
				notification.append(itemError);
			}
			else
			{
				List<ModelLoadInfo> loadingList = new ArrayList<ModelLoadInfo>();
				item.getLoadingElements(loadingList);
				int totalCount = 0;
				int completeCount = 0;
				int errorCount = 0;				
				List<String> errorInfo = new ArrayList<String>();
				for(ModelLoadInfo loadInfo: loadingList)
				{
					totalCount++;
					ModelLoadInfo.ModelLoadStatus status = loadInfo.getStatus();
					switch(status)
					{
					case ERROR:
						errorCount++;
						// Statuses other than ERROR and COMPLETE count only toward the total. For
						// example, 5 elements with 2 complete and 1 error give "loaded 2/5, 1
						// errors: [...]".
						errorInfo.add(loadInfo.getLabel() + " - " + Strings.ellipsis(loadInfo.getElement().getErrorText(),246));
						break;
					case COMPLETE:
						completeCount++;
						break;
					}
				}
				notification.append(", loaded ");
				notification.append(completeCount);
				notification.append("/");
				notification.append(totalCount);
				if(errorCount>0)
				{
					notification.append(", ");
					notification.append(errorCount);
					notification.append(" errors: ");
					notification.append(errorInfo.toString());
				}
			}
			String notificationText = notification.toString();
			logDebug(notificationText);
			if(appContext.getSharedStore().isSkipIncompleteSlidesNotify())
				showNotification(notificationText);			
		}
	}


	private void updateDebugRotatorStatus(){
    	if(isLogDebug())
    	{
	        DecimalFormat dc = new DecimalFormat("0.000");
	        StringBuffer sb = new StringBuffer();
	        sb.append("\nPL Rotator ");
	        // Integer division truncates to whole minutes, so 150000 ms shows as 2m.
	        sb.append(" (ref " + playlistRotator.getTotalChannelTime()/60000 + "m)");
	        sb.append(" slot: 1.000");
	        sb.append(", played: ");
	        sb.append(PlayerStatus.formatDurationTime(playlistRotator.getTotalPlayTime()));
	        sb.append("\n");
	    	int i = 0;
	        for(PlaylistItemRotator itemRotator: playlistRotator.getRotatorItems())
	        {
	        	sb.append(i==0 ? "         main " : StringUtils.rightPad("         ad " +  i, 15));
	        	sb.append(" (ref " +  itemRotator.getChannelTime()/60000 + "m)");
		        sb.append(" slot: " +  dc.format(itemRotator.getChannelTimeSlot()));        
		        sb.append(", played: " + PlayerStatus.formatDurationTime(itemRotator.getTotalTime()));        
		        sb.append(itemRotator.isTimeslotUnderrun(playlistRotator.getTotalPlayTime()) ? " (underrun)" : "");	        
		        sb.append("\n");
		        i++;
	        }
	        appContext.getPlayerStatus().setRotatorStatus(sb.toString());
    	}
        
	}
	
	private void clearSchedule(){
		this.getPresenterView().removeCallbacks(nextPlayInvoker);
	}
	
	void scheduleNextItemIn(long timer){
		// This is still scheduled, only 3000 ms later, so playback does not stall.
		if(transitionStarted){
			logError("scheduleNextItemIn while in transition", new Exception("schedule next item in transition is not allowed"));		
			timer+=3000;
			if(appContext .getSharedStore().isNotifyOn())
				showNotification("schedule next item is not allowed in transition, please submit a bug report");
		}
		
		this.clearSchedule();		
		if(isStarted()){
			logTrace("scheduling next item in " + timer);
			// A zero delay runs playNextItem synchronously on the caller's stack instead of
			// posting it. Clearing first ensures at most one pending invoker exists.
			if(timer!=0) 
				this.getPresenterView().postDelayed(nextPlayInvoker, timer);
			else
				nextPlayInvoker.run();
		}
	}
		
	protected void scheduleNextItem(long offset)
	{
		long duration = 3000;	
		if(currentItem!=null)
			duration =  currentItem.duration * 1000;
		if(playlistRotator.getBreakpointInterval() > 0 && duration > playlistRotator.getBreakpointInterval())
		{
			duration = playlistRotator.getBreakpointInterval();
		}
		if(duration<3000)
		{
			duration = 3000; // do not allow less than 3 sec duration creatives
			logWarning("duration '" + duration + "' is less than 3s, setting to 3s, playlist item " + currentItem.getKey());
		}
		// The offset is the transition duration passed from onTransitionEnd. For example, a 10 s
		// item with a 4000 ms breakpoint interval and a 1000 ms transition gives 4000 - 1000 - 50
		// = 2950 ms. A 2 s item is raised to 3000, giving 1950.
		duration = duration - offset - 50; //safe 50ms constant buffer
		// A positive override replaces the computed value outright and also skips the 1 s floor
		// below. Any value of 0 or less leaves the computed duration in place.
		if(overrideDuration>0)
			duration = overrideDuration;
		
		if(duration<1000 && overrideDuration<=0)
		{
			logWarning("actual duration '" + duration + "' is less than 1s, setting to 1s, playlist item " + currentItem.getKey());
			duration = 1000; // do not allow less than 1 sec duration
		}
		
		this.scheduleNextItemIn(duration);
	}
		
	protected boolean assignNextItem(){
		boolean res=false;
		if(transitionStarted){
			logError("assignNextItem is called while in transition", new Exception("assignNextItem is not allowed in transition"));
		}
		else
		{
			PlaylistItem<?> nextItem = this.getNextItem();
			if(!onNextItem(nextItem)){
				//playlist should be stopped
				if(isLogDebug())
					logDebug("playNextItem: stop requested by item end handler");
				stop();
				currentItem = null;
			}
			else
			{
				// The same non-video item selected again means there is nothing else to play. The
				// current presenter keeps showing and selection is retried in 10 s. A repeated
				// VideoItem falls through and gets a fresh presenter, so it plays again.
				if(nextItem == currentItem && !(nextItem instanceof VideoItem))
				{
					//no items in playlist or no fallback item
					this.scheduleNextItemIn(10000);					
				}
				else
				{
					// With no playable item the region is cleared and retried every 10 s, instead
					// of keeping a blocked item on screen.
					if(nextItem==null){		//can happen when playlist contains only blocked creatives
						destroyCurrentPresenter();
						currentItem = null;
						this.scheduleNextItemIn(10000);
					}
					else{
						currentItem = nextItem;
						res = true;
					}
				}
			}
		}
		return res;
	}
	
	protected void playNextItem(boolean forceSwitch)
	{
		if(!isStarted())
		{
			if(isLogTrace())
				logTrace("playNextItem: playlist is stopped, skip");
			return;
		}
			
		if(transitionStarted){	
			logError("playNextItem is called while in transition", new Exception("playNextItem is not allowed in transition"));
			if(appContext .getSharedStore().isNotifyOn())
				showNotification("playNextItem is not allowed in transition, please submit a bug report");
			return;
		}
			
		final boolean isLogDebug = isLogDebug();
		//a current presenter with an auto duration extends the display of its item instead of switching now
		if(!forceSwitch && currentPresenter!=null && currentPresenter.getAutoDuration()>0)
		{
			long duration = currentPresenter.getAutoDuration();	//we can use duration with the value of Long.Max to wait for explicit trigger
			this.clearSchedule();
			// Long.MAX_VALUE means nothing is scheduled. Only a forced switch or a trigger moves
			// on from this item.
			if(duration!=Long.MAX_VALUE)
			{
				if(isLogDebug)
					logDebug("item auto duration: item switch extended to " + duration);
				scheduleNextItemIn(duration);					
			}
			else
				if(isLogDebug)
					logDebug("item auto duration: item switch extended until explicit trigger");
		}		
		//selecting and creating the next item presenter but starting its display is handed over to the transition manager
		else
		if(this.assignNextItem() && currentItem!=null)
		{
			noNextItemLogged = false;
			// The recorded keys are what updateItemView seeks to when resuming a playlist.
			getModel().setRecentPlaylistItem(currentItem.getPlaylistKey(), currentItem.getKey());
			if(isLogDebug)
				logDebug("playNextItem: creating next presenter " + currentItem.creativeKey);
			final PlaylistItemPresenter<?> oldPresenter = currentPresenter;
			currentPresenter = (PlaylistItemPresenter<? extends PlaylistItem<?>>) createPresenter(currentItem);
			if(currentPresenter instanceof ISizeable)
				((ISizeable)currentPresenter).setSize(width, height);
			
			IRegionView currentView;
			try
			{
				currentView = (IRegionView) currentPresenter.createModelView(getPresenterView(), currentItem);
			}
			catch(Exception ex)
			{
				logError("error creating view for " + currentItem.getType() + " " + currentItem.creativeKey + " item, creating error view", ex);
				currentPresenter = new ErrorItemPresenter(this, ex.getMessage());
				currentView = (IRegionView) currentPresenter.createModelView(this.getPresenterView(), currentItem);
			}	
			// The new view is added fully transparent. The transition receives both presenters and
			// decides how it becomes visible.
			currentView.setAlpha(0);
			if (currentView.getBackground() == null)
				Platform.UI.setTransitionBackground(currentView, getScreenColor());				
			getPresenterView().addView(currentView);
			
			
			final ITransitionDefinition trans = this.getPlayTransition(currentItem);
			if(isLogDebug)
				logDebug("playNextItem: starting transition " + currentItem.creativeKey);
			
			// Play time starts counting before the transition, so an item's slot includes its
			// transition; scheduleNextItem later deducts the transition duration for the same
			// reason.
			playStartElapsedTime = TimeProvider.elapsedRealtime();
			// This must be set before invoke(). If the transition calls back at once,
			// onTransitionEnd would otherwise see the flag false and treat its own presenters as
			// orphans.
			transitionStarted = true;
			//notify playlist listeners about the creative starting
			if (playListeners != null && !playListeners.isEmpty()) 			
			{				
				for (IPlayListener listener : playListeners) {
					listener.onItemStarting(screenPresenter, this, currentPresenter);
				}	
			}					
			itemTransition.invoke(getPresenterView(), this.transitionEndListener, trans, oldPresenter, currentPresenter);
		}
		else
		{
			if(!noNextItemLogged && isLogDebug)
				logDebug("playNextItem: no next item to play");
			noNextItemLogged  = true;
		}
	}
	
	private ITransitionDefinition getPlayTransition(PlaylistItem<?> nextItem){
		long duration = overrideTransitionDuration;
		TransitionConf transConf = null;
		PlaylistItemRotator rotator = this.playlistRotator.getItemRotator();
		if(rotator!=null && rotator.getItemTrigger()!=null){			
			PlaylistItemTrigger trig = rotator.getItemTrigger();
			// A trigger's transition settings apply only when its item is the one about to be
			// shown.
			if(trig.getPlaylistItem()==currentItem && trig.getTransitionConf()!=null){
				TransitionConf trConf = trig.getTransitionConf();
				// The trigger's transition duration is used only when it is non-negative and
				// shorter than the override, or when there is no override. For example, with
				// override 500 and trigger 800 the result is 500; with override -1 and trigger 800
				// it is 800.
				if(trConf.duration>=0 && (duration<0 || trConf.duration < duration))
					duration = trConf.duration; 
				transConf = TransitionConf.DEFAULT.from().from(trConf).setDuration(duration).build();						
			}
		}
		ITransitionDefinition trans = transConf==null ?				
				itemTransition.createDefaultDefinition(duration) :
				itemTransition.createDefaultDefinition(transConf);			
		return trans;
	}
	
	protected void onTransitionEnd(IModelPresenter<?> fromPresenter, 
			IModelPresenter<?> toPresenter, long transitionDuration, boolean toWasStarted){
		
		// This is a stale callback: the playlist stopped, a newer presenter replaced this one, or
		// no transition was flagged. Presenters that are not current are destroyed so they do not
		// linger, and nothing is scheduled.
		if(!isStarted() || toPresenter!=currentPresenter || !transitionStarted)
		{
			transitionStarted = false;
			logError("onTransitionEnd: playlsit is not playing, skip");
			if(fromPresenter != null && fromPresenter!=currentPresenter)
			{
				logWarning("onTransitionEnd: destroying orphan fromPresenter " + fromPresenter);
				fromPresenter.destroy();
			}				
			if(toPresenter != null && toPresenter!=currentPresenter)
			{
				logWarning("onTransitionEnd: destroying orphan toPresenter " + toPresenter);
				toPresenter.destroy();
			}				
			return;
		}
		
		transitionStarted = false;
		if (fromPresenter != null) 
		{
			if(isLogTrace())
				logTrace("onTransitionEnd - hide old view");
			if(fromPresenter.getView() !=null)
				fromPresenter.getView().setVisible(false);
			destroyItemPresenter(fromPresenter);			
		}	
		
		// After a deferred model update, the new presenter is never started. The rotator is
		// rebuilt and the next item is forced.
		if(pendingUpdate)
			updateFromModelAndPlay();
		else
		{		
			if(isLogDebug())
				logDebug("onTransitionEnd - starting next presenter");
			if(!toWasStarted) toPresenter.start();	
			//notify playlist listeners about creative being started
			if (playListeners != null && !playListeners.isEmpty()) 			
			{				
				for (IPlayListener listener : playListeners) {
					listener.onItemStarted(screenPresenter, this, currentPresenter);
				}	
			}				
			//when transition ends, either play rotators currentTrigger or if it's not set - scheduleNextItemIn as usual
			PlaylistItemTrigger trig = playlistRotator.getPlaylistItemTrigger();
			// isScheduled guards against scheduling the same trigger twice, since
			// displayOutOfBandCreative sets it as well. The trigger item plays 100 ms after the
			// transition instead of after the normal duration.
			if(trig!=null && trig.isReadyForPlay() && !trig.isScheduled() && this.getView()!=null)
			{
				if(isLogDebug())
					logDebug("onTransitionEnd = scheduling triggered creative " + trig.getPlaylistItem() +  " to be executed in 100ms");
				 trig.setScheduled(true);
				 scheduleNextItemIn(100);
			}
			else
				scheduleNextItem(transitionDuration);
		}
		
	}
	
	
	IPresenterTransition itemTransition;
	PlaylistRotator playlistRotator;
	PlaylistItemPresenter<? extends PlaylistItem<?>> currentPresenter=null;
	PlaylistItem<?> currentItem=null;
	long playStartElapsedTime = 0;	
	
	/**
	 * Key of the playlist to start playback from (not used).
	 */
	String startPlaylistKey=null;
	List<OnPlaylistFinishListener> onPlaylistFinishListeners;
	List<IPlayListener> playListeners;
	/**
	 * transitionStarted is true from invoke() until onTransitionEnd. playNextItem and
	 * assignNextItem refuse to run while it is set.
	 */
	boolean pendingUpdate=false, transitionStarted=false;
	int width=0, height=0;
	boolean isFirstLoad = true;
	long overrideDuration = -1;
	long overrideTransitionDuration = -1;
	boolean wasLoaded = false;
	boolean isSuspended = false;
	
	private Runnable nextPlayInvoker = new Runnable(){

		@Override
		public void run() {
			PlaylistPresenter.this.playNextItem(false);
		}
		
	};

	boolean noNextItemLogged = false;
	
	protected ITransitionEndListener transitionEndListener = new ITransitionEndListener() {
		
		@Override
		public void onTransitionEnd(IModelPresenter<?> fromPresenter, IModelPresenter<?> toPresenter, long transitionDuration, boolean toWasStarted) {
			PlaylistPresenter.this.onTransitionEnd(fromPresenter, toPresenter, transitionDuration, toWasStarted);
		}
	};

	public PlaylistItemPresenter<?> createPresenter(PlaylistItem<?> item) 
	{
		return PlaylistItemFactory.instance().createPresenter(this, item);
	}

	@Override
	public void onEvent(final PlaylistItemTrigger playlistItemTrigger, final boolean doNotReport) 
	{
		if(this.getView()!=null)
		{
			// The work is posted to the view's thread because displayOutOfBandCreative must run on
			// the UI thread. Events are dropped while there is no view.
			this.getView().post(new Runnable(){

				@Override
				public void run() 
				{
					// An event interrupts only when nothing is playing, the current item accepts
					// events, the trigger is forced, or the trigger's item has a strictly higher
					// slide priority.
					if(
						currentItem == null ||
						!currentItem.getIgnoreEventsWhilePlaying() ||
						playlistItemTrigger.isForced() ||
						(playlistItemTrigger.getPlaylistItem() != null && 
							playlistItemTrigger.getPlaylistItem().getSlidePriority() >
							currentItem.getSlidePriority())
					)
					{
						if(!doNotReport)
			    			reportEvent(playlistItemTrigger.getEventType(), 1);

			    		displayOutOfBandCreative(playlistItemTrigger);
					}
				}
				
			});
		}
	}

	/**
	 * Be aware: you should call this method in UI thread
	 * @param newTrigger
	 */
	protected void displayOutOfBandCreative(PlaylistItemTrigger newTrigger) 
	{
		
		PlaylistItemTrigger existingTrigger = playlistRotator.getPlaylistItemTrigger();		
		boolean isTriggerWithHigherPriority = newTrigger != null && existingTrigger != null && 
			newTrigger.getPlaylistItem() != null && existingTrigger.getPlaylistItem() != null && 
			newTrigger.getPlaylistItem().getSlidePriority() > existingTrigger.getPlaylistItem().getSlidePriority(); 
		// do not overwrite the playlist rotator's existing trigger unless it corresponds to another item,
		// is completed, or the new trigger is forced or has a higher priority
		if(
			newTrigger != null && 
			existingTrigger != null && 
			!newTrigger.isForced() &&
			newTrigger.getPlaylistItem() == existingTrigger.getPlaylistItem() && 
			!existingTrigger.isCompleted() && !isTriggerWithHigherPriority
		)
		{
				if(isLogDebug())
					logDebug("not updating PlaylistItemTrigger in playlist rotator");
		}
		else
		{
    		//every trigger must be assigned to the playlist rotator in case
    		//it will be played later		    			
			playlistRotator.setPlaylistItemTrigger(newTrigger);
		
			if(!transitionStarted && !newTrigger.isScheduled() && this.getView()!=null)
			{
				if(isLogDebug())
					logDebug("Scheduling triggered creative " + newTrigger.getPlaylistItem() + " to be executed immediately");
				if(transitionStarted)
					logError("displayOutOfBandCreative in transition");
				newTrigger.setScheduled(true);
				scheduleNextItemIn(0);
			}
			else
				if(isLogDebug())
					logDebug("not scheduling playlist item: transitionStarted=" + transitionStarted + ", !newTrigger.isScheduled()=" + !newTrigger.isScheduled());
		}
	}

	/**
	 * Moves to the next slide (exclusively in the current playlist)
	 */
	public void switchToNextSlide()
	{
		if(!transitionStarted)
			scheduleNextItemIn(1);
	}
	
	
	/**
	 * Moves to the previous slide (exclusively in the current playlist)
	 */
	public void switchToPrevSlide()	
	{
		if(!transitionStarted && playlistRotator!=null)
		{
			// The rotator is stepped back before the scheduled getNextItem advances it again.
			playlistRotator.skipBackward();
			scheduleNextItemIn(1);
		}
	}	
	
	/**
	 * Pauses current slide (can be used in slideshow mode)
	 */
	public void pauseSlide()	
	{
	}
	
	
	/**
	 * Resumes current slide (can be used in slideshow mode)
	 */
	public void resumeSlide()	
	{
	}
	
	
	public ScreenPresenter getScreenPresenter(){
		return screenPresenter;
	}	
	public PlaylistItemPresenter<? extends PlaylistItem<?>> getCurrentItemPresenter(){
		return currentPresenter;
	}
	public PlaylistItem<?> getCurrentItem(){
		return currentItem;
	}

	@Override
	public void reportEvent(String eventType, long value) 
	{
		if(screenPresenter!=null)
			screenPresenter.reportEvent(eventType, value);
	}
	
	public void reportPlay(String playlistKey, String compositeCreativeKey, String mediaKey, String widgetName, int w, int h, String flags, long duration, int count, int clickCount)	
	{
		PlaylistModel plModel = getModel();
		if(screenPresenter!=null && plModel!=null)
			screenPresenter.reportPlay(plModel.getMainPlaylistKey(), playlistKey, compositeCreativeKey, mediaKey, widgetName, w, h, flags, duration, count, clickCount);
	}
	
	public void reportPlay(String playlistKey, String creativeKey, long duration, int count)	
	{
		PlaylistModel plModel = getModel();
		if(screenPresenter!=null && plModel!=null)
			screenPresenter.reportPlay(plModel.getMainPlaylistKey(), playlistKey, creativeKey, duration, count);
	}

    IAppContext appContext = AppContext.getInstance();   
    ScreenPresenter screenPresenter;	
}
