/*
 * Keeps, for one event type, weak references to playlist items grouped by how many times each has
 * been triggered, in a TreeMap ordered by ascending count. addPlaylistItem files an item under a
 * count, getMinPlaylistItem walks the groups from the lowest count and returns the first playable
 * item with its count, and incrementTriggerAmount moves a triggered item up to count + 1. Whenever
 * the elapsed-time clock enters a new day, all groups are merged back into count 0. The class has
 * no locking of its own; EventsHandler calls it from its synchronized methods.
 */
package com.evbetia.player.app.event;

import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.util.Pair;
import com.evbetia.player.util.TimeProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * class for mapping one event type to priority play-list items
 * group by triggers count
 */
public class EventPlaylistItems {

	/**
	 * Milliseconds in one day (86,400,000); dividing a time by it gives a day index.
	 */
	private static long EPOCH_DAYS = 24l*60*60*1000;
	
	String eventType = null;
	
	/**
	 * Starts at 0, so the first query resets counts only if the clock is already past day 0.
	 */
	long lastEventTimeElapsed = 0;
	
	/**
	 * Key is the trigger count; cleared references and stale items are pruned lazily by
	 * getMinPlaylistItem.
	 */
	TreeMap<Long, ArrayList<WeakReference<PlaylistItem<?>>> > triggersToPlaylistItems;
	
	public EventPlaylistItems(String eventType){
		this.eventType = eventType;
		triggersToPlaylistItems = new TreeMap<Long, ArrayList<WeakReference<PlaylistItem<?>>> >();
	}
	
	public EventPlaylistItems(String eventType, PlaylistItem<?> item, Long triggers){
		this(eventType);
		addPlaylistItem(item, triggers);
	}
	
	public void addPlaylistItem(PlaylistItem<?> item){
		addPlaylistItem(item, 0l);
	}
	
	public void addPlaylistItem(PlaylistItem<?> item, Long triggers){
		// Items that do not list this event type are ignored without error.
		if(item.getEventTypesList() == null || !item.getEventTypesList().contains(eventType)){
			return;
		}
		if(!triggersToPlaylistItems.containsKey(triggers)){
			triggersToPlaylistItems.put(triggers, new ArrayList<WeakReference<PlaylistItem<?>>>());
		}
		ArrayList<WeakReference<PlaylistItem<?>>> items = triggersToPlaylistItems.get(triggers);
		items.add(new WeakReference<PlaylistItem<?>>(item));
	}
	
	public Pair<Long, PlaylistItem<?> > getMinPlaylistItem(String creativeKey){
		long now = TimeProvider.elapsedRealtime();
		// trigger counts start over once a day
		if( lastEventTimeElapsed / EPOCH_DAYS != now / EPOCH_DAYS){
			lastEventTimeElapsed = now;
			resetTriggers();
		}
		Pair<Long, PlaylistItem<?> > res = null;
		// Keys come in ascending order, so the first group with a playable item gives the lowest
		// count.
		Iterator<Long> keys = triggersToPlaylistItems.keySet().iterator();
		long minKey = 0;
		long key = 0;
		while(keys.hasNext()){
			key = minKey = keys.next();
			ArrayList<WeakReference<PlaylistItem<?>> > values = triggersToPlaylistItems.get(key);
			
			PlaylistItem<?> playlistItem = null;
			Iterator<WeakReference<PlaylistItem<?>> > items = values.iterator();
			while(items.hasNext()){
				WeakReference<PlaylistItem<?>> itemRef = items.next();
				// Drops references whose item was collected or whose item no longer lists this
				// event type.
				if( itemRef.get() == null || !itemRef.get().getEventTypesList().contains(eventType)){
					items.remove();
					continue;
				}
				// A non-matching creative key skips the item but keeps it registered.
				if (creativeKey != null && !itemRef.get().creativeKey.equals(creativeKey)) continue;
				if ( itemRef.get().isAllowedToPlay()) {
					playlistItem = itemRef.get();
					break;
				}
			}
			// A group is removed only when pruning emptied it; a group holding only skipped or
			// unplayable items stays and the next count is tried.
			if(playlistItem == null && values.isEmpty()){
				keys.remove();
				continue;
			}
			if (playlistItem != null){
				res = new Pair<Long, PlaylistItem<?> >(minKey, playlistItem);
				break;
			}
		}

		return res;
	}
	
	/**
	 * Merges every group into count 0, taking the highest key first, e.g. {0:[a], 2:[b], 5:[c]}
	 * becomes {0:[a, c, b]}.
	 */
	protected void resetTriggers(){
		// An empty map returns early so no empty count-0 group is created.
		if(triggersToPlaylistItems.size() < 1){
			return;
		}
		if(!triggersToPlaylistItems.containsKey(0l)){
			triggersToPlaylistItems.put(0l, new ArrayList<WeakReference<PlaylistItem<?>>>());
		}
		while(triggersToPlaylistItems.size() > 1){
			triggersToPlaylistItems.get(0L).addAll(triggersToPlaylistItems.pollLastEntry().getValue());
		}
	}
	
	/**
	 * Looks for the item only in the group matching the trigger's recorded count; if a reset moved
	 * it since, no group or item matches and nothing changes.
	 */
	public void incrementTriggerAmount(PlaylistItemTrigger trigger){
		if ( triggersToPlaylistItems.containsKey(trigger.getTriggers())){
			PlaylistItem<?> item = trigger.getPlaylistItem();
			boolean found = false;
			ArrayList<WeakReference<PlaylistItem<?>>> values = triggersToPlaylistItems.get(trigger.getTriggers());
			Iterator<WeakReference<PlaylistItem<?>>> items = values.iterator();
			while(items.hasNext()){
				WeakReference<PlaylistItem<?>> itemRef = items.next();
				// Items are matched with equals, not by reference identity.
				if( itemRef.get() != null && itemRef.get().equals(item)){
					items.remove();
					found = true;
					break;
				}
			}
			// A group emptied here, or already empty, is removed so getMinPlaylistItem need not
			// skip it.
			if(values.isEmpty()){
				triggersToPlaylistItems.remove(trigger.getTriggers());
			}
			if(found){
				// Re-adding goes through the event-type check again before filing the item under
				// count + 1.
				addPlaylistItem(item, trigger.getTriggers() + 1);
			}
		}
	}
	
}
