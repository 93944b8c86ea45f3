package com.evbetia.player.model.widget.facebook;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;

import java.util.ArrayList;
import java.util.List;

/**
 * Album selection of the Facebook album widgets ("albumData" in the widget JSON).
 */
public class FacebookAlbumData extends ModelData {

	@Expose
	public List<String> albumIds = new ArrayList<String>();
	/**
	 * Photos fetched for the album widget.
	 */
	@Expose
	public int limit;
	/**
	 * Seconds each photo is shown.
	 */
	@Expose
	public int itemDuration;
}
