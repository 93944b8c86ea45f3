/*
 * Text view contract covering content, size, colour, line spacing, single-line mode, alignment,
 * padding, render dimensions and render scale. setTextFormat applies a whole format from a font
 * manager and format data.
 */
package com.evbetia.player.ui.view;

import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.model.widget.base.font.FontManager;

public interface ITextView extends IView {
	
	/**
	 * Horizontal alignment choices passed to setTextAlign.
	 */
	public static enum TextAlignment {LEFT, CENTER, RIGHT, JUSTIFY};
	
	void setPadding(float left, float top, float right, float bottom);
	void setRenderDimensions(float width, float height);
	void setContent(CharSequence content);
	void setTextSize(float size);
	void setTextColor(int color);
	
	void setLineSpacingExtra(float spacing);
	void setLineSpacing(float spacing);
	void setSingleLine(boolean isSingleLine);
	void updateRenderScale(float scaleX, float scaleY);
	
	void setTextAlign(TextAlignment align);
	
	void setTextFormat(FontManager fontManager, TextFormatData textFormatData,
			boolean isFontSupportEnabled, boolean isPaddingDisabled,
			boolean isWebPlatform);

}
