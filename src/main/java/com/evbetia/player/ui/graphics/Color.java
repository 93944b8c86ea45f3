package com.evbetia.player.ui.graphics;

/**
 * Platform-free colour helpers for ARGB int colours.
 */
public class Color {

	/**
	 * Puts the alpha (0 to 1) into the top byte of an RGB colour whose top byte is empty. For
	 * example, 0xCCCCCC at 0.8 gives (int)204.0 = 0xCC, so 0xCCCCCCCC.
	 */
	public static int getColor(int rgb, float alpha) {
		return ((int) (0xff * alpha) << 24) | rgb;
	}
}
