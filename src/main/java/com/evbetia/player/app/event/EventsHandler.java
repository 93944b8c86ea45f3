/*
 * Singleton that maps incoming event names to playlist items and hands the chosen one to the
 * presenter. setScreenModel rebuilds an EventPlaylistItems for every event type listed by the
 * screen's playlist items. onEvent first reports whitelisted events, then picks across the given
 * event types the playable item with the lowest trigger count and passes a PlaylistItemTrigger to
 * the presenter; onTrigger later raises that item's count. The presenter and screen model are held
 * weakly, and onRemoteEvent works without a presenter by submitting a RemoteEventsProvider to the
 * shared executor.
 */
package com.evbetia.player.app.event;

import com.google.common.collect.ImmutableSet;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.remote.RemoteEventsProvider;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.PlaylistItemsModel;
import com.evbetia.player.model.ScreenModel;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.ui.IPlaylistPresenter;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.util.Pair;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class EventsHandler extends Loggable{

	/**
	 * Events in this set are reported to the presenter at once with a count of 1 and make the
	 * resulting trigger forced.
	 */
	private static final Set<String> IMMEDIATE_REPORT_EVENTS_WHITELIST = ImmutableSet.of("RFID:RST", "RFID:HND", "RFID:3.");
	
	/**
	 * Created on the first getInstance call.
	 */
	private static EventsHandler instance = null;
	
	/**
	 * Starts as a reference to null so get() can be called without a null check.
	 */
	WeakReference<ScreenModel> screenModelRef = new WeakReference<ScreenModel>(null);
	
	/**
	 * Null when no presenter is set; onEvent then does nothing.
	 */
	WeakReference<IPlaylistPresenter> playlistPresenter = null;
	
	/**
	 * Keyed by event type and rebuilt wholesale by registerPlaylistItems.
	 */
	HashMap<String, EventPlaylistItems> eventsToPlaylistItems = new HashMap<String, EventPlaylistItems>();
	
	private EventsHandler() {

	}

	public static EventsHandler getInstance() {
		if(instance == null){
			instance = new EventsHandler();
		} 
		return instance;
	}
	
	public boolean onEvent(List<String> eventTypes){
		return onEvent(eventTypes, null);
	}
	
	public boolean onEvent(List<String> eventTypes, String creativeId) {
		if (isLogDebug()) {
			logDebug("onEvent: " + StringUtils.join(eventTypes, ","));
		}
		IPlaylistPresenter presenter = (playlistPresenter == null) ? null : playlistPresenter.get();
		// With no live presenter even whitelisted events go unreported.
		if (presenter == null) {
			return false;
		}
		boolean force = false;
		// Any single whitelisted name in the list sets force for the whole call.
		for(String ev: eventTypes) {
			if(IMMEDIATE_REPORT_EVENTS_WHITELIST.contains(ev)) {
				presenter.reportEvent(ev, 1L);
				force = true;
			}
		}
		
		final PlaylistItemTrigger playlistTrigger = getPlaylistItemToTrigger(eventTypes, creativeId);
		if (playlistTrigger != null) {
			// A creative id marks the trigger itself as forced, separately from the force flag
			// passed below.
			if (creativeId != null) {
				playlistTrigger.setForced(true);		
			}
			presenter.onEvent(playlistTrigger, force);
			return true;
		}
		return false;
	}

	/**
	 * Processes remote event.
	 * NO presenter is needed - only current app settings
	 */
	public boolean onRemoteEvent(List<String> eventInput) {
		logInfo("EventsHandler - onRemoteEvent - eventTypes: " + eventInput);
		// Parts are joined with no separator, e.g. ["RFID", ":RST"] gives "RFID:RST".
		String eventType = StringUtils.join(eventInput, "");
		boolean isRemoteEventsEnabled = AppContext.getInstance().getSharedStore().isPrefUseRemoteEventsIntegration();
		if(isRemoteEventsEnabled) {
			RemoteEventsProvider remoteEventsProvider = new RemoteEventsProvider(eventType);
			logInfo("EventsHandler - onRemoteEvent - remoteEventsExecutor execute");
			AppContext.getInstance().getRemoteEventsExecutor().execute(remoteEventsProvider);
		}
		// Returns false in every case.
		return false;
	}
	
	protected PlaylistItemTrigger getPlaylistItemToTrigger(List<String> eventTypes){		
		return getPlaylistItemToTrigger(eventTypes, null);
	}
	
	/**
	 * Each listed event type is queried, which may also prune and reset its counts, and the
	 * strictly lowest count wins; e.g. A at 3 and B at 1 yields B, while a tie keeps the earlier
	 * type. The winner gets the transition config stored for its event type, if the screen model
	 * is still alive.
	 */
	protected synchronized PlaylistItemTrigger getPlaylistItemToTrigger(List<String> eventTypes, String creativeId){
		long min = 0;
		PlaylistItemTrigger ret = null;
		for(String eventType : eventTypes){
			if(eventsToPlaylistItems.containsKey(eventType)){
				EventPlaylistItems  items = eventsToPlaylistItems.get(eventType);
				Pair<Long, PlaylistItem<?>> p = items.getMinPlaylistItem(creativeId);
				// min is read only after ret is set, so its initial 0 never blocks a result.
				if(p != null && (ret == null || p.first < min)){
					min = p.first;
					ret = new PlaylistItemTrigger(p.second, eventType, p.first);
					ScreenModel sm = screenModelRef.get();
					if (sm != null) {
						SharedStore settings = sm.getAppContext().getSharedStore();
						TransitionConf conf = settings.getEventTransitionConf(eventType);
						if (conf != null) {
							ret.setTransitionConf(conf);
						}
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Raises the count of the trigger's item in its event type; unknown event types are ignored.
	 */
	public synchronized void onTrigger(PlaylistItemTrigger trigger){
		if (isLogDebug()){
			logDebug("onTrigger: " + trigger);
		}
		EventPlaylistItems items = eventsToPlaylistItems.get(trigger.getEventType());
		if(items != null){
			items.incrementTriggerAmount(trigger);
		}
	}
	
	protected synchronized void registerPlaylistItems(ScreenModel screenModel){
		// Clears first, so a null screen model leaves no registrations.
		clearRegisteredPlaylistItems();
		if (screenModel != null) {
			for (PlaylistItemsModel playlist : screenModel.getPlaylist().getPlaylists()) {
				for (PlaylistItem<?> playlistItem : playlist.getPlaylistItems()) {
					registerPlaylistItem(playlistItem);
				}
			}
		}
	}
	
	/**
	 * Has no lock of its own; registerPlaylistItems calls it while holding the handler's lock.
	 */
	protected void registerPlaylistItem(PlaylistItem<?> playlistItem){
		if (playlistItem.getEventTypesList() == null || playlistItem.getEventTypesList().isEmpty()) {
			//can not register item without event listening types
			return;
		}
		// An item listing several event types is registered under each one with a count of 0.
		for (String eventType : playlistItem.getEventTypesList()) {
			if (!eventsToPlaylistItems.containsKey(eventType)) {
				eventsToPlaylistItems.put(eventType, new EventPlaylistItems(eventType));
			}
			EventPlaylistItems eventItems = eventsToPlaylistItems.get(eventType);
			eventItems.addPlaylistItem(playlistItem);
		}
	}
	
	protected synchronized void clearRegisteredPlaylistItems(){
		eventsToPlaylistItems.clear();
	}
	
	public void setScreenModel(ScreenModel screenModel) {
		this.screenModelRef = new WeakReference<ScreenModel>(screenModel);
		// Registration happens at once, replacing every earlier mapping.
		registerPlaylistItems(screenModel);
	}

	public void setPlaylistPresenter(IPlaylistPresenter playlistPresenter) {
		if (playlistPresenter != null) {
			this.playlistPresenter = new WeakReference<IPlaylistPresenter>(playlistPresenter);
		} else {
			this.playlistPresenter = null;
		}
	}

	public IPlaylistPresenter getPlaylistPresenter() {
		// Null when unset or when the presenter has been collected.
		return (this.playlistPresenter == null) ? null : this.playlistPresenter.get();
	}
	
}
