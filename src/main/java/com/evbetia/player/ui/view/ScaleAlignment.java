/*
 * Scale alignment modes with int codes. Lookups map the strings center, left and right for the
 * horizontal axis, and center, top and bottom for the vertical axis. value(x, y) packs two modes
 * into one int, with the horizontal mode in the upper 16 bits.
 */
package com.evbetia.player.ui.view;

public enum ScaleAlignment {
	
	FIT_CENTER(0),
	FIT_START(1),
	FIT_END(2),
	FIT_XY(3);

	public static final int CENTER = 0x00;
	
	public static final int  TOP_LEFT = 0x10001;
	public static final int  TOP_CENTER = 0x01;
	
	public static final int  BOTTOM_LEFT = 0x10002;
	public static final int  BOTTOM_CENTER = 0x02;
	
	public static final int  CENTER_LEFT = 0x10000;
	public static final int  CENTER_RIGHT = 0x20000;
	public static final int  TOP_RIGHT = 0x20001;
	public static final int  BOTTOM_RIGHT = 0x20002;

	
	public final int value;

	private ScaleAlignment(int val) {
		this.value = val;
	}

	public static int value(ScaleAlignment x, ScaleAlignment y) {
		// Example: value(FIT_END, FIT_START) = 1 | 2 << 16 = 0x20001, which equals TOP_RIGHT
		// above; FIT_CENTER on both axes gives CENTER (0).
		return y.value | x.value << 16;
	}

	public static final int SFIT_CENTER = 0x00;
	public static final int SFIT_START = 0x01;
	public static final int SFIT_END = 0x02;
	public static final int SFIT_XY = 0x03;

	public static final String NAME_FIT_CENTER = "center";
	public static final String NAME_FIT_LEFT = "left";
	public static final String NAME_FIT_RIGHT = "right";
	public static final String NAME_FIT_TOP = "top";
	public static final String NAME_FIT_BOTTOM = "bottom";
	
	/**
	 * Returns null for null or unrecognised text, and matching is case-sensitive. FIT_XY has no
	 * name, so neither lookup returns it.
	 */
	public static ScaleAlignment getAlignH(String align) {
		ScaleAlignment alignment = null;
		if (align != null) {
			if (NAME_FIT_CENTER.equals(align)) {
				alignment = FIT_CENTER;
			} else if (NAME_FIT_LEFT.equals(align)) {
				alignment = FIT_START;
			} else if (NAME_FIT_RIGHT.equals(align)) {
				alignment = FIT_END;
			}
		}
		return alignment;
	}

	public static ScaleAlignment getAlignV(String align) {
		ScaleAlignment alignment = null;
		if (align != null) {
			if (NAME_FIT_CENTER.equals(align)) {
				alignment = FIT_CENTER;
			} else if (NAME_FIT_TOP.equals(align)) {
				alignment = FIT_START;
			} else if (NAME_FIT_BOTTOM.equals(align)) {
				alignment = FIT_END;
			}
		}
		return alignment;
	}
	
	public static ScaleAlignment getAlign(String align) {
		// Horizontal names are tried first, so center resolves through getAlignH, and top and
		// bottom fall through to getAlignV.
		ScaleAlignment scaleAlign = getAlignH(align);
		if (scaleAlign == null) {
			scaleAlign = getAlignV(align);
		}
		return scaleAlign;
	}
}
