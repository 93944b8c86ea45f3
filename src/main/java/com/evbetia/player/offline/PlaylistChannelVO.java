package com.evbetia.player.offline;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used by GSON. If fields are renamed, then make sure to update all references.
 */
public class PlaylistChannelVO { 
	public List<PlaylistChannelItemsVO> playlists;
	public List<SocialAuditItemDTO> socialAuditItems;
	public int breakpointInterval = 0;
	
	/**
	 * Both lists start empty rather than null, so Gson writes [] and callers can add to them
	 * directly.
	 */
	public PlaylistChannelVO() {
		playlists = new ArrayList<PlaylistChannelItemsVO>();
		socialAuditItems = new ArrayList<SocialAuditItemDTO>();
	}
}
