package com.evbetia.player.model.widget.base.font;

import com.google.gson.annotations.Expose;

/**
 * Font family used by a creative, with the media keys of its variants (a variant not used has no
 * key). A key starting with "fonts/" is a stock font.
 */
public class FontReference {
	@Expose
	public String familyName;
	@Expose
	public String regularKey;
	@Expose
	public String italicKey;
	@Expose
	public String boldKey;
	@Expose
	public String boldItalicKey;
}
