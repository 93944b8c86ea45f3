/*
 * Records one playlist item chosen for an event: the event type, the trigger count when it was
 * chosen, an optional transition config and lifecycle flags for triggered, scheduled, finished
 * play and forced. The item is held weakly, so getPlaylistItem can return null later. equals and
 * hashCode use only the event type, item and count, so the flags never affect identity.
 */
package com.evbetia.player.app.event;

import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.ui.transition.TransitionConf;

import java.lang.ref.WeakReference;

public class PlaylistItemTrigger {
	
	private TransitionConf transitionConf = null;
	private WeakReference<PlaylistItem<?>> itemRef = null;
	private String eventType;
	private long triggers;
	private boolean triggered;
	private boolean finishedPlay;
	private boolean scheduled;
	private boolean forced;
	
	/**
	 * Leaves itemRef null, so getPlaylistItem returns null; forced stays at its default false.
	 */
	PlaylistItemTrigger(){
		setEventType(null);
		setTriggers(0);
		setTriggered(false);
		finishedPlay = false;
		scheduled = false;
	}
	
	public PlaylistItemTrigger(PlaylistItem<?> item, String eventType, long triggers){
		this();
		this.itemRef = new WeakReference<PlaylistItem<?>>(item);
		setEventType(eventType);
		setTriggers(triggers);
	}

	public PlaylistItem<?> getPlaylistItem() {
		return itemRef != null ? itemRef.get() : null;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public long getTriggers() {
		return triggers;
	}

	public void setTriggers(long triggers) {
		this.triggers = triggers;
	}

	public boolean isTriggered() {
		return triggered;
	}

	public void setTriggered(boolean triggered) {
		this.triggered = triggered;
	}

	/**
	 * Completed only once the trigger is scheduled, triggered and finished playing.
	 */
	public boolean isCompleted(){
		return isScheduled() && isTriggered() && isFinishedPlay(); 
	}
	
	public boolean isReadyForPlay() {
		// Ready only before triggering and play, and only while the item is still reachable.
		return !isTriggered() && !isFinishedPlay() && itemRef.get() != null;
	}
	
	public boolean isFinishedPlay() {
		return finishedPlay;
	}

	public void setFinishedPlay(boolean finishedPlay) {
		this.finishedPlay = finishedPlay;
	}

	public void setScheduled(boolean flag) {
		this.scheduled = flag;
	}

	public boolean isScheduled() {
		return this.scheduled;
	}

	public void setForced(boolean b) {
		this.forced = b;
	}
	
	public boolean isForced() {
		return forced;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((eventType == null) ? 0 : eventType.hashCode());
		result = prime * result + ((getPlaylistItem() == null) ? 0 : getPlaylistItem().hashCode());
		// Folds the 64-bit count into an int by XOR-ing its upper and lower halves.
		result = prime * result + (int) (triggers ^ (triggers >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PlaylistItemTrigger other = (PlaylistItemTrigger) obj;
		if (eventType == null) {
			if (other.eventType != null)
				return false;
		} else if (!eventType.equals(other.eventType))
			return false;
		if (getPlaylistItem() == null) {
			if (other.getPlaylistItem() != null)
				return false;
		} else if (!getPlaylistItem().equals(other.getPlaylistItem()))
			return false;
		if (triggers != other.triggers)
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Prints the WeakReference itself once the item is gone, or "null" when no reference was
		// set.
		return "PlaylistItemTrigger [item=" + (itemRef != null && itemRef.get() != null ? itemRef.get(): itemRef) 
				+ ", eventType=" + eventType + ", triggers=" + triggers
				+ ", triggered=" + triggered + ", finishedPlay=" + finishedPlay
				+ ", scheduled=" + scheduled + "]";
	}

	public TransitionConf getTransitionConf() {
		return transitionConf;
	}

	public void setTransitionConf(TransitionConf conf) {
		this.transitionConf  = conf;
	}

}
