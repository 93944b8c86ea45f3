/*
 * Describes character text that can carry formatting over ranges given as start and end offsets,
 * and that can be split into render blocks, each a piece of text paired with the range it covers.
 */
package com.evbetia.player.model.text;

import com.evbetia.player.model.widget.base.font.FontManager;

public interface IFormattedString extends CharSequence {


	void setTextColor(int color, int start, int end);

	void setTextStyle(boolean bold,boolean italic, int start, int end);

	void setTextColor(int color, float alpha, int start, int end);

	void setFontSize(int size, int start, int end);

	void setFontFamily(String family, boolean bold, boolean italic, FontManager fontManager, int start, int end);

	void setAlign(String align, boolean isRtl, int start, int end);

	void setUnderline(int start, int end);


	/**
	 * Mutable: set replaces the text and range in place, so a block can be refilled rather than
	 * reallocated.
	 */
	public class FormatRenderBlock {
		int start;
		int end;

		CharSequence blockText;

		public FormatRenderBlock(CharSequence newText, int start, int end) {
			this.start = start;
			this.end = end;
			this.blockText = newText;
		}

		public void set(CharSequence newText, int start, int end) {
			this.blockText = newText;
			this.start = start;
			this.end = end;
		}

		public int getStart() {
			return start;
		}

		public int getEnd() {
			return end;
		}

		public CharSequence getText() {
			return blockText;
		}
	}

	FormatRenderBlock[] getRenderBlocks();

	FormatRenderBlock createRenderBlock(CharSequence newText, int start, int end);

}
