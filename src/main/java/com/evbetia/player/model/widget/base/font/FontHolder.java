/*
 * Keeps the key, family name and style flags of one font variant and, once a file is supplied, the
 * platform typeface object built from it. The typeface stays null until loadFromFile runs, and
 * getTypeface returns whatever has been loaded so far.
 */
package com.evbetia.player.model.widget.base.font;

import com.evbetia.player.platform.Platform;

import java.io.File;

public class FontHolder {
	protected Object typeface;//streamed font
	String key;
	String familyName;
	protected boolean isStockFont;
	protected boolean isItalic;
	protected boolean isBold;
	
	FontHolder(String key, String familyName, boolean isStockFont, boolean isItalic, boolean isBold) {
		this.key = key;
		this.familyName = familyName;
		this.isStockFont = isStockFont;
		this.isItalic = isItalic;
		this.isBold = isBold;
	}
	
	public boolean isStockFont() {
		return isStockFont;
	}
	
	public void setStockFont(boolean isStockFont) {
		this.isStockFont = isStockFont;
	}

	public boolean isItalic() {
		return isItalic;
	}

	public boolean isBold() {
		return isBold;
	}

	public String getKey() {
		return key;
	}
	
	public String getFamilyName() {
		return familyName;
	}
	
	/**
	 * The null check is done before and again inside the lock, so two callers arriving together
	 * load the file once, and calls after a successful load return without locking.
	 */
	public void loadFromFile(File fontFile) {
		if(typeface == null) {
			//load file and set variable as atomic operation
			synchronized(this) {
				if(typeface == null) {
					typeface = Platform.INSTANCE.loadFontFile(fontFile);
				}
			}
		}
	}
	
	/**
	 * Returns null until loadFromFile has produced a typeface.
	 */
	public synchronized Object getTypeface() {
		return typeface;
	}
}
