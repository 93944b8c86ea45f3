/*
 * Chooses which playlist item plays next across one or more playlists, each wrapped in a
 * PlaylistItemRotator. With several playlists, nextItem serves the first playlist whose timeslot
 * is underrun against the running total play time and falls back to the first, main playlist; with
 * one playlist it simply advances that one. Callers report elapsed time through addPlayTime, which
 * keeps the overall total and the chosen rotator's time in step and halves both past twelve hours.
 * A round counts as finished only when the main playlist's rotator reports it.
 */
package com.evbetia.player.model;

import com.evbetia.player.app.event.PlaylistItemTrigger;
import com.evbetia.player.model.item.PlaylistItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaylistRotator {
    List<PlaylistItemRotator> items = new ArrayList<>();
    PlaylistItemRotator currentItem;
    boolean roundFinished = false;
    long totalPlayTime = 0; 	// in millis
    /**
     * Sum of all channel times, left at 0 when there is only one playlist.
     */
    final long totalChannelTime; 	// in millis
    final long breakpointInterval;
    private PlaylistItemTrigger playlistItemTrigger = null;

	public PlaylistRotator(PlaylistModel playlist) {
        breakpointInterval = playlist.getBreakpointInterval();
        long channelTime = 0;
		// Two playlists of 10 and 5 minutes give 900000 ms, while a single playlist gives 0.
		if (playlist.getPlaylists().size() > 1) {
			for (PlaylistItemsModel item : playlist.getPlaylists()) {
				channelTime += item.getChannelTime();
			}
		}
        totalChannelTime = channelTime;
        List<PlaylistItemsModel> list = playlist.getPlaylists();
        for (int i = 0; i < list.size(); i++) {
            // Each rotator gets its index, its playlist and the shared total channel time.
            PlaylistItemRotator item = new PlaylistItemRotator(i, list.get(i), totalChannelTime);
            items.add(item);
        }
	}
	
	/**
	 * Also clears the current item, so getItem returns null until nextItem or seekTo is called
	 * again.
	 */
	public void reset()	 {
		roundFinished = false;
		totalPlayTime = 0;
		currentItem = null;
		for (PlaylistItemRotator item : items) {
			item.reset();
		}
	}

    public long getTotalPlayTime() {
        return totalPlayTime;
    }

    public long getTotalChannelTime() {
        return totalChannelTime;
    }

    public void skipBackward() {
        if (!items.isEmpty()) {
            // skip the main tracker
            PlaylistItemRotator itemRotator = items.get(0);
            itemRotator.skipBackward();
        }
    }

    public void nextItem() {
		// roundFinished is cleared on every call and set again below only if the main rotator ends
		// up current.
		roundFinished = false;
		PlaylistItemRotator itemRotator = null;
		if (items.size() > 1) {
			for (PlaylistItemRotator item : items) {
				// When several playlists are underrun, the earlier one in the list takes
				// precedence.
				if (item.isTimeslotUnderrun(totalPlayTime)) {
					boolean isSkippedBefore = item.isSkipped();
					item.nextItem();
					if (item.getItem() != null) {
						itemRotator = item;
						// a playlist that was skipped before restarts at its share of the total play time
						if (isSkippedBefore) {
							// For example, a total of 600000 ms and a slot value of 0.25 give
							// 150000 ms.
							itemRotator.setPlayTime((long) (totalPlayTime * item.getChannelTimeSlot()));
						}
						break;
					}
				}
			}
			// No underrun playlist produced an item, so the main playlist is advanced instead.
			if (itemRotator == null) {
				itemRotator = items.get(0);
                itemRotator.nextItem();
			}
		} else {
            itemRotator = items.get(0);
            itemRotator.nextItem();
        }
		currentItem = itemRotator;
		
		if (currentItem == items.get(0)) {
			roundFinished = currentItem.isRoundFinished();
		}
	} 	

    public boolean seekTo(String playlistKey, String itemKey) {
        boolean started = false;
        for (PlaylistItemRotator item : items) {
            // The first rotator that accepts the keys becomes current; if none does, false is
            // returned and currentItem is left as it was.
            started = item.seekTo(playlistKey, itemKey);
            if (started) {
                currentItem = item;
                break;
            }
        }
        return started;
    }

    public PlaylistItem<?> getItem() {
        return currentItem != null ? currentItem.getItem() : null;
    }

	public PlaylistItemRotator getItemRotator() {
		return currentItem;
	}

	public void addPlayTime(long millis, PlaylistItemRotator item) {
        // halve the accumulated play times once they exceed 12 hours
        if (totalPlayTime > 43200000L) {
            halvePlayTime();
        }
		// The check runs before the add, so the total can pass 12 hours by one step before it is
		// halved.
		totalPlayTime += millis;
        if (item != null) {
            item.addPlayTime(millis);
        }
	}

    public void halvePlayTime() {
        // Integer division drops an odd millisecond; each rotator is also asked to halve, so the
        // rotators' times stay in proportion to the total.
        totalPlayTime = totalPlayTime / 2;
        for (PlaylistItemRotator item : items) {
            item.halvePlayTime();
        }
    }

    public boolean isRoundFinished() {
		return roundFinished;
	}

    public long getBreakpointInterval() {
        return breakpointInterval;
    }

    public List<PlaylistItemRotator> getRotatorItems() {
        return Collections.unmodifiableList(items);
    }

    public PlaylistItemTrigger getPlaylistItemTrigger() {
        return playlistItemTrigger;
    }

    public void setPlaylistItemTrigger(PlaylistItemTrigger playlistItemTrigger) {
        this.playlistItemTrigger = playlistItemTrigger;
        // Each rotator receives the same trigger as the rotator itself.
        for (PlaylistItemRotator item : items) {
            item.setPlaylistItemTrigger(playlistItemTrigger);
        }
    }

    public String getItemsLog() {
        StringBuilder sb = new StringBuilder();
        for (PlaylistItemRotator rotator : items) {
            rotator.logItems(sb);
        }
        return sb.toString();
    }


}
