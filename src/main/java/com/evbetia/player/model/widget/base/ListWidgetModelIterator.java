/*
 * Steps through a list of widget models as timed slides, skipping any item whose
 * getCreativeSkipReason is not null. next and previous move among the valid items, wrapping,
 * holding on the last one when looping is off, or reshuffling at the end of a pass. getDuration
 * supplies each slide's length from its timeline value or the default. seekToSync and seekToIndex
 * set itemIndex one step before the target, so the following next() lands on it.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.base.Loggable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListWidgetModelIterator extends Loggable implements IWidgetModelIterator {
	/**
	 * Serves as the default slide length, the floor below which a timeline duration counts as
	 * unset, the shortest round seekToSync will align, and the least time left worth staying on a
	 * slide.
	 */
	static final int MIN_SLIDE_DURATION = 3000;
	static final long DAY_MILLIS = 24*60*60*1000;

	int defaultDuration = MIN_SLIDE_DURATION;

	List<? extends WidgetModel<?>> items = Collections.emptyList();
	
	/**
	 * -1 means before the first item: next() then picks the first valid index and previous() the
	 * last.
	 */
	int itemIndex = -1;
	boolean useTimelineDurations = false;
	boolean isLoopEnabled = true;

	boolean shuffle = false;

	public ListWidgetModelIterator(int defaultDuration){
		this.defaultDuration = defaultDuration;
	}

	public ListWidgetModelIterator(ListWidgetModelIterator other){
		this.defaultDuration = other.defaultDuration;
		this.items = new ArrayList<>(other.items);
		this.itemIndex = other.itemIndex;
		this.useTimelineDurations = other.useTimelineDurations;
		this.isLoopEnabled = other.isLoopEnabled;
	}

	public ListWidgetModelIterator(boolean useTimelineDurations){
		this.defaultDuration = MIN_SLIDE_DURATION;
		this.useTimelineDurations = useTimelineDurations;
	}

	public synchronized void setItems(List<? extends WidgetModel<?>> items){
		this.items = items;
	}

	public synchronized void setItems(List<? extends WidgetModel<?>> items, int index){
		this.items = items;
		if(!items.isEmpty()) {
			itemIndex = index;
		} else {
			itemIndex = -1;
		}
	}

	public void setShuffle(boolean shuffle) {
		this.shuffle = shuffle;
	}

	public synchronized boolean hasNext(){
		// False for an empty list, or when looping is on and the index has reached the last valid
		// item.
		return !items.isEmpty() && !(isLoopEnabled && isLastItem());
	}
	
	public int getCurrentIndex(){
		return itemIndex;
	}
	
	@Override
	public void resetIndex(){
		itemIndex = -1;
	}
	
	@Override
	public synchronized Long seekToSync(long roundStartDaily, long time, boolean isTrace){
		long fullRoundDuration = 0;
		for(int i=0; i < items.size(); i ++){
			fullRoundDuration += getDuration(i);
		}
		Long result = null;
		
		if(!items.isEmpty() && fullRoundDuration >= MIN_SLIDE_DURATION){
			// Both times are reduced modulo one day; a round start later in the day than now means
			// the round began the day before, e.g. a start at 23:00 and now at 01:00 give two
			// hours played.
			final long timeDaily = time%DAY_MILLIS;
			roundStartDaily = roundStartDaily%DAY_MILLIS;
			
			final long playedDuration;
			if(timeDaily > roundStartDaily){
				playedDuration = timeDaily - roundStartDaily;
			} else if(timeDaily < roundStartDaily){
				playedDuration = DAY_MILLIS - (roundStartDaily - timeDaily);
			} else {
				playedDuration = 0;
			}
			
			// E.g. three 5000 ms items give a 15000 ms round; 37000 ms played leaves
			// sinceRoundStart 7000 and roundStartOffset 30000.
			final long sinceRoundStart = playedDuration%fullRoundDuration;
			final long roundStartOffset = playedDuration - sinceRoundStart;

			int curItemIndex = -1;
			int itemFinishRoundOffset = 0;
			// Adds item lengths until their sum passes the current position: in the example the
			// sums 5000 and 10000 stop on index 1 with itemFinishRoundOffset 10000.
			while(itemFinishRoundOffset <= sinceRoundStart){
				curItemIndex++;
				int curItemDuration = getDuration(curItemIndex);
				itemFinishRoundOffset += curItemDuration;
			}
			
			final long roundDelta = itemFinishRoundOffset - sinceRoundStart;
			// With under 3000 ms left, sync moves to the next item, wrapping to index 0, and adds
			// its length; e.g. at 8000 only 2000 ms remain, so index 2 is chosen, finishing at
			// 15000.
			if(roundDelta < MIN_SLIDE_DURATION){
				curItemIndex++;
				if(curItemIndex >= items.size()){
					curItemIndex = 0;
				}
				int nextItemDuration = getDuration(curItemIndex);
				itemFinishRoundOffset += nextItemDuration;
			} 
			
			final int oldItemIndex = itemIndex;
			itemIndex = curItemIndex - 1; //to be incremented by the next() callback
			
			// In the example the round start is time - 37000, so the item ends at time - 37000 +
			// 30000 + 10000, which is time + 3000.
			final long itemFinishTime = calculateFinishTime(time, timeDaily, roundStartDaily, roundStartOffset,	itemFinishRoundOffset);
			
			if(isTrace){
				logInfo("[NTP] seekToSync("+roundStartDaily+", "+time+") "+getItemsTraceStr());
				StringBuilder logstr = new StringBuilder("[NTP] seekToSync");
				logstr.append(" itemIndex="+itemIndex+" oldItemIndex="+oldItemIndex);
				logstr.append(" itemFinishTime="+itemFinishTime); 
				logstr.append(" timeDaily="+timeDaily);
				logstr.append(" roundStartDaily="+roundStartDaily);
				logstr.append(" roundStartOffset="+roundStartOffset);
				logstr.append(" itemFinishRoundOffset="+itemFinishRoundOffset);
				logstr.append(" sinceRoundStart="+sinceRoundStart); 
				logstr.append(" playedDuration="+playedDuration);
				logstr.append(" timeDaily="+timeDaily);
				logstr.append(" roundDelta="+roundDelta);
				logstr.append(" skipFwd=" + (roundDelta < MIN_SLIDE_DURATION));
				logInfo("seekToSync "+logstr.toString());
			}
			
			result = itemFinishTime;
		} else {
			// An empty list or a round under 3000 ms is not synced: the index resets and null is
			// returned.
			itemIndex = -1;
			if(isTrace){
				logInfo("[NTP] seekToSync " + (items.isEmpty() ? "no items" : "duration "+fullRoundDuration+" is less than 3s"));
			}
		}
		
		return result;
	}
	
	String getItemsTraceStr(){
		StringBuilder logstr = new StringBuilder("");
		logstr.append(items.size()+" items [");
		for(int i=0; i < items.size(); i++){
			logstr.append(getDuration(i));
			logstr.append(", ");
		}
		logstr.append("]");
		return logstr.toString();
	}
	
	/**
	 * Rebuilds the absolute time of the daily round start, a day earlier when that start lies
	 * after the current time of day, then adds whole rounds played and the item's end within the
	 * round.
	 */
	long calculateFinishTime(long time, long timeDaily, long roundStartDaily, long roundStartOffset, long itemFinishRoundOffset){
		long roundStartTime;
		if(timeDaily > roundStartDaily){
			roundStartTime = time - timeDaily + roundStartDaily;
		} else if (timeDaily < roundStartDaily){
			roundStartTime = time - timeDaily + roundStartDaily - DAY_MILLIS;
		} else {
			roundStartTime = time;
		}
		
		return roundStartTime + roundStartOffset + itemFinishRoundOffset;
	}
	
	@Override
	public WidgetModel<?> next() {
		return next(true);
	}
	
	@Override
	public synchronized WidgetModel<?> previous() {
		return next(false);
	}
	
	public WidgetModel<?> next(boolean forward) {
		WidgetModel<?> result;
		List<Integer> validIndices = listValidIndices();
		
		if(validIndices.isEmpty()){
			result = null;
		} else if(!validIndices.contains(itemIndex)){
			itemIndex = forward ? validIndices.get(0) : validIndices.get(validIndices.size() - 1);
			result = items.get(itemIndex);
		} else {
			final int current = validIndices.indexOf(itemIndex);
			final boolean isOnEdge = forward ? current == validIndices.size() - 1 : current == 0;
			if(!isOnEdge){
				itemIndex = validIndices.get((forward ? current + 1 : current - 1 + validIndices.size()) % validIndices.size());
			} else {
				if (!isLoopEnabled) { // looping disabled - keep playing the last slide
					result = items.get(itemIndex);
					return result;
				} else if (shuffle) {
					// At the end of a pass the list given to setItems is reordered in place and
					// iteration restarts from -1 in the requested direction.
					Collections.shuffle(items);
					itemIndex = -1; // start shuffled queue from the first slide not to skip any
					return next(forward);
				}
				itemIndex = validIndices.get((forward ? current + 1 : current - 1 + validIndices.size()) % validIndices.size());
			}
			result = items.get(itemIndex);
		}
		
		return result;
	}
	
	@Override
	public int currentDuration() {
		return getDuration(itemIndex);
	}

	private List<Integer> listValidIndices(){
		final List<Integer> validIndices = new ArrayList<>();
		for(int i = 0; i < items.size(); i ++){
			if(isItemValid(items.get(i))){
				validIndices.add(i);
			}
		}
		return validIndices;
	}

	private boolean isItemValid(WidgetModel<?> item){
		return item.getCreativeSkipReason() == null;
	}
	
	private int getDuration(int itemIndex){
		int result;
		// Out-of-range indices such as -1 fall back to the default, so currentDuration before any
		// next() returns defaultDuration.
		if(useTimelineDurations && itemIndex >= 0 && itemIndex < items.size()){
			// The timeline value is treated as seconds; e.g. 2.5 gives 2500 ms, below the floor,
			// so the default is used instead.
			result = (int)(items.get(itemIndex).timelineDuration * 1000);			
			if(result < MIN_SLIDE_DURATION){
				 //the timeline duration is not set for the widget
				result = defaultDuration;
			}
		} else {
			result = defaultDuration;
		}
	
		return result; 
	}

	public int getItemIndex() {
		return itemIndex;
	}

	public List<? extends WidgetModel<?>> getItems() {
		return items;
	}

	public boolean isShuffle() {
		return shuffle;
	}

	public int getDefaultDuration() {
		return defaultDuration;
	}

	public void setDefaultDuration(int defaultDuration) {
		this.defaultDuration = defaultDuration;
	}

	public boolean isUseTimelineDurations() {
		return useTimelineDurations;
	}

	public void setUseTimelineDurations(boolean useTimelineDurations) {
		this.useTimelineDurations = useTimelineDurations;
	}
	
	@Override
	public boolean seekToIndex(int index){
		boolean result;
		if(index >= 0 && items.size() > 0){
			// E.g. 4 items and index 6 give itemIndex 1, so next() moves to index 2 when items 1
			// and 2 are both valid.
			itemIndex = index % items.size() - 1; //to be incremented by next()
			result = true;
		} else {
			result = false;
		}
		return result;
	}
	
	@Override
	public boolean isLastItem(){
		final List<Integer> validIndices = listValidIndices();
		
		// With no valid items this reports true, so hasNext returns false while looping is on.
		return validIndices.isEmpty() ? true : itemIndex >= validIndices.get(validIndices.size() - 1);
	}
	
	public boolean isLoopEnabled() {
		return isLoopEnabled;
	}
	
	public void setLoopEnabled(boolean isLoopEnabled){
		this.isLoopEnabled = isLoopEnabled;
	}

	/**
	 * True for an empty list; otherwise it stops at the first item whose elements are still
	 * loading.
	 */
	public boolean isLoadingFinished(){
		boolean result = true;
		for(WidgetModel<?> item : items){
			if(!item.isLoadingElementsFinished()){
				result = false;
				break;
			}
		}
		return result;
	}
}
