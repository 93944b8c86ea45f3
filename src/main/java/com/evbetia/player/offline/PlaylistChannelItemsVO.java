package com.evbetia.player.offline;

import java.util.List;

/**
 * This class is used by GSON. If fields are renamed, then make sure to update all references.
 */
public class PlaylistChannelItemsVO {
	public int channelTime = 0;
	public String playlistKey;				// playlist key
	public List<PlaylistItemDTO> playlistItems;		// playlist items

	/**
	 * This constructor leaves playlistItems null, so it must be assigned before adding items.
	 */
	public PlaylistChannelItemsVO() {}
	public PlaylistChannelItemsVO(String playlistKey, List<PlaylistItemDTO> playlistItems) {
		this.playlistKey = playlistKey;
		this.playlistItems = playlistItems;
	}
}
