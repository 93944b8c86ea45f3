package com.evbetia.player.model;

import com.evbetia.player.app.event.PlaylistItemTrigger;
import com.evbetia.player.model.item.PlaylistItem;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Rotation of playlist items contained advanced logic which depends on item settings like channel slots:
 * all this shaping of timeline happens within this class.
 */
public class PlaylistItemRotator {

	final List<PlaylistItem<?>> playlistItems;
	final long channelTime;
	final float channelTimeSlot;
	final int playlistIndex;
	int currentItemIndex = -1;
	PlaylistItem<?> currentItem = null;
	PlaylistItemTrigger currentItemTrigger;
	PlaylistItemTrigger playlistItemTrigger = null;
	boolean roundFinished = false;
	boolean skipped = false;
	long playlistTotalTime = 0;

	public PlaylistItemRotator(int playlistIndex, PlaylistItemsModel playlist, long channelTimeTotal) {
		this.playlistItems = playlist.getPlaylistItems();
		this.channelTime = playlist.getChannelTime();
		if (channelTimeTotal > 0) {
			// Share of the channel total, e.g. 30 of 120 gives 0.25; a zero or negative total
			// gives the whole slot, 1.0.
			this.channelTimeSlot = (float)this.channelTime / (float)channelTimeTotal;
		}
		else {
			this.channelTimeSlot = 1.0f;
		}
		this.playlistIndex = playlistIndex;
	}
	/**
	 * @return the index
	 */
	public int getPlaylistIndex() {
		return this.playlistIndex;
	}
	/**
	 * @return
	 */
	public float getChannelTimeSlot() {
		return this.channelTimeSlot;
	}
	/**
	 * @param totalTime
	 * @return
	 */
	public boolean isTimeslotUnderrun(long totalTime) {
		// Equality still counts as underrun, e.g. total 1000 at slot 0.25 allows up to 250.
		return this.playlistTotalTime <= Math.ceil(totalTime * this.channelTimeSlot);
	}
	/**
	 * @param t
	 */
	public void addPlayTime(long t) {
		this.playlistTotalTime += t;
	}
	/**
	 * @param t
	 */
	public void setPlayTime(long t) {
		this.playlistTotalTime = t;
	}
	/**
	 * halfs playlist playtime
	 */
	public void halvePlayTime() {
		// Integer division drops an odd remainder, e.g. 7 becomes 3.
		this.playlistTotalTime /= 2;
	}
	/**
	 * @return the channelTime
	 */
	public long getChannelTime() {
		return this.channelTime;
	}
	/**
	 * @return the totalTime
	 */
	public long getTotalTime() {
		return this.playlistTotalTime;
	}
	public void reset() {
		this.currentItemIndex = -1;
		this.playlistTotalTime = 0L;
		// The trigger and the skipped flag are kept.
		setCurrentItem(null);
		this.roundFinished = false;
	}
	/**
	 * moves the position two items back, wrapping around to the end of the playlist
	 */
	public void skipBackward() {
		if (!this.playlistItems.isEmpty()) {
			// Two back, because nextItem advances by one: from item 3 the next call plays item 2.
			// From index 0 or 1 it wraps around the end, or to 0 for a single item.
			int newItemIndex = this.currentItemIndex - 2;
			if (newItemIndex < 0) {
				newItemIndex += this.playlistItems.size();
			}
			if (newItemIndex < 0) {
				newItemIndex = 0;
			}
			this.currentItemIndex = newItemIndex;
			setCurrentItem(this.playlistItems.get(this.currentItemIndex));
			this.skipped = false;
		}
	}
	/**
	 * retrieves next item for play state in round-robin manner, skipping items not allowed to play or played only on event
	 */
	public void nextItem() {
		int playlistSize = this.playlistItems.size();
		// A current index of -1 starts from item 0.
		int newItemIndex = this.currentItemIndex + 1 >= playlistSize ? 0 : this.currentItemIndex+1;
		boolean foundNewItem = false;
		this.roundFinished = false;
		PlaylistItem<?> item = null;

		// A pending trigger item plays once and takes priority. The index is unchanged, so the
		// round-robin resumes after the item played before it. If the trigger item is not allowed
		// to play, the search below is still skipped for this call.
		if (this.playlistItemTrigger != null && this.playlistItemTrigger.getPlaylistItem() != null && !this.playlistItemTrigger.isTriggered() && playlistSize > 0) {
			item = this.playlistItemTrigger.getPlaylistItem();
			if (item.isAllowedToPlay()) {
				this.playlistItemTrigger.setTriggered(true);
				setCurrentItem(item, this.playlistItemTrigger);
				this.skipped = false;
			}
		}
		if (item == null) {

			for (int i = 0; i < playlistSize; i++) {
				// cycled round-robin selection
				if (newItemIndex >= playlistSize) {
					newItemIndex = 0;
				}
				// position relatively to the last item has been played
				if (newItemIndex == 0) {
					// Set whenever the search passes index 0, including the first call after
					// reset.
					this.roundFinished = true;
				}
				item = this.playlistItems.get(newItemIndex);
				if (item.isAllowedToPlay() && !item.getPlayOnlyOnEvent()) {
					foundNewItem = true;
					break;
				}
				newItemIndex++;
			}
			// Fallback when nothing regular can play: the last item listing EMPTY_SCREEN_EVENT
			// wins, whether or not it is allowed to play.
			if (!foundNewItem) {
				for (int i = 0; i < playlistSize; i++) {
					item = this.playlistItems.get(i);
					if (item.getEventTypesList() != null && item.getEventTypesList().contains(PlaylistItemRotator.EMPTY_SCREEN_EVENT)) {
						newItemIndex = i;
						item = this.playlistItems.get(newItemIndex);
						// N:B should check availability for consistency ?
						foundNewItem = true;
					}
				}
			}
			this.currentItemIndex = foundNewItem ? newItemIndex : -1;
			if (this.currentItemIndex >= 0) {
				setCurrentItem(this.playlistItems.get(this.currentItemIndex));
				this.skipped = false;
			}
			// No playable item: the current item is cleared and the rotator is marked skipped. (A
			// trigger item plays even when this playlist has played nothing yet.)
			if (this.currentItemIndex < 0) {
				setCurrentItem(null);
				this.skipped = true;
			}
		}
	}
	/**
	 * positions just before the matching item so that the next call of nextItem plays it
	 * 
	 * @param playlistKey
	 * @param itemKey
	 * @return true if item with given keys was found
	 */
	public boolean seekTo(String playlistKey, String itemKey) {
		int playlistSize = this.playlistItems.size();
		boolean found = false;
		
		for (int i = 0; i < playlistSize; i++) {
			PlaylistItem<?> item = this.playlistItems.get(i);
			if (StringUtils.equals(playlistKey, item.getPlaylistKey()) && StringUtils.equals(itemKey, item.getKey())) {
				// Positions one before the match so nextItem lands on it; a match at 0 wraps to
				// the last index, so nextItem returns to 0 and marks the round finished.
				this.currentItemIndex = i - 1;
				if (this.currentItemIndex < 0) {
					this.currentItemIndex = playlistSize - 1;
				}
				found = true;
				break;
			}
		}
		return found; 
	}
	/**
	 * @return the index
	 */
	public int getItemIndex() {
		return this.currentItemIndex;
	}
	/**
	 * @return
	 */
	public PlaylistItem<?> getItem() {
		return this.currentItem;
	}
	/**
	 * @return
	 */
	public PlaylistItemTrigger getItemTrigger() {
		return this.currentItemTrigger;
	}
	/**
	 * @return the roundFinished
	 */
	public boolean isRoundFinished() {
		return this.roundFinished;
	}
	public boolean isSkipped() {
		return this.skipped;
	}
	/**
	 * @return the playlistItemTrigger
	 */
	public PlaylistItemTrigger getPlaylistItemTrigger() {
		return this.playlistItemTrigger;
	}
	/**
	 * @param playlistItemTrigger the playlistItemTrigger to set
	 */
	public void setPlaylistItemTrigger(PlaylistItemTrigger playlistItemTrigger) {
		this.playlistItemTrigger = playlistItemTrigger;
	}
	/**
	 * @param log
	 */
	public void logItems(StringBuilder log) {
		StringBuilder activeLog = new StringBuilder("active items\n");
		StringBuilder inactiveLog = new StringBuilder("inactive items\n"); 
		for (PlaylistItem<?> item : this.playlistItems) {
			if (item.isAllowedToPlay()) {
				activeLog.append(item.formatItemLog()).append("\n");
			}
			else {
				inactiveLog.append(item.formatItemLog()).append("\n");
			}
		}
		log.append("playlist items:\n").append(activeLog.toString()).append(inactiveLog.toString());
	}
	/**
	 * @param item
	 */
	private void setCurrentItem(PlaylistItem<?> item) {
		setCurrentItem(item, null);
	}
	private void setCurrentItem(PlaylistItem<?> item, PlaylistItemTrigger trigger) {
		this.currentItem = item; 
		this.currentItemTrigger = trigger; 
	}
	public static final String EMPTY_SCREEN_EVENT = "SCREEN:EMPTY";
}
