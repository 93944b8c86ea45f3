/*
 * Base view contract shared by the views: posting work to the view, visibility and display state,
 * position, size, scale, alpha, margins, click listeners and parent membership. An Alignment packs
 * a vertical bit (high byte, VMASK) and a horizontal bit (low byte, HMASK) into one int.
 */
package com.evbetia.player.ui.view;

public interface IView {

	/**
	 * IView Default alignment enum representation for String value
	 */
	public enum Alignment {

		/**
		 * Each constant ORs one vertical mask with one horizontal mask. For example, BOTTOM_RIGHT
		 * is 0x200 | 0x2 = 0x202 and CENTER is 0x400 | 0x4 = 0x404, while NONE is 0 in both parts.
		 */
		TOP_LEFT(TOP_MASK | LEFT_MASK), BOTTOM_LEFT(BOTTOM_MASK | LEFT_MASK), CENTER_LEFT(
				VCENTER_MASK | LEFT_MASK), TOP_RIGHT(TOP_MASK | RIGHT_MASK), BOTTOM_RIGHT(
				BOTTOM_MASK | RIGHT_MASK), CENTER_RIGHT(VCENTER_MASK
				| RIGHT_MASK), TOP_CENTER(TOP_MASK | HCENTER_MASK), BOTTOM_CENTER(
				BOTTOM_MASK | HCENTER_MASK), CENTER(VCENTER_MASK
				| HCENTER_MASK), NONE(0);

		int value;

		private Alignment(int value) {
			this.value = value;
		}

		public int maskValue() {
			return value;
		}

	}

	// View constants
	final static int WRAP_CONTENT = -2;
	final static int MATCH_PARENT = -1;

	final static int TOP_MASK = 0x100;
	final static int BOTTOM_MASK = 0x200;

	final static int LEFT_MASK = 0x1;
	final static int RIGHT_MASK = 0x2;

	/**
	 * HCENTER_MASK and CENTER_MASK share 0x4; VCENTER_MASK is 0x400.
	 */
	final static int VCENTER_MASK = 0x400;
	final static int HCENTER_MASK = 0x4;
	final static int CENTER_MASK = 0x4;
	/**
	 * VMASK keeps bits 8 to 15 and HMASK keeps bits 0 to 7, so value & VMASK isolates the vertical
	 * part of an Alignment mask and value & HMASK the horizontal part.
	 */
	final static int VMASK = 0xFF00;
	final static int HMASK = 0xFF;

	public static interface OnClickListener {
		boolean onClick(TouchEvent event);
	}

	/**
	 * Touch position handed to OnClickListener. The view field is set only in the constructor and
	 * has no getter.
	 */
	class TouchEvent {

		IView view;

		float x, y;

		public TouchEvent(IView view, float x, float y) {
			super();
			this.view = view;
			this.x = x;
			this.y = y;
		}

		public float getX() {
			return x;
		};

		public float getY() {
			return y;
		};
	}

	/**
	 * Postpones operation
	 */
	boolean post(Runnable runnable);

	boolean postDelayed(Runnable runnable, long delayMillis);

	/**
	 * Postpones operation. Return code indicates if operation has been queued
	 * for execution. If queueing fails operation is executed immediately.
	 */
	boolean prepare(Runnable obj);

	boolean removeCallbacks(Runnable obj);

	void dispose();

	void setScale(float scaleX, float scaleY);

	boolean isVisible();

	void setVisible(boolean visible);

	boolean isDisplayed();

	void setDisplayed(boolean displayed);

	void setPositionAlign(Alignment alignment);

	void setPosition(float x, float y);

	/**
	 * IView render dimensions
	 */
	void setDimensions(float width, float height);

	void setAlpha(float alpha);

	void addOnClickListener(OnClickListener listener);

	void removeOnClickListener(OnClickListener listener);

	void bringToFront();

	void setMargins(float left, float top, float right, float bottom);

	void setUnrestrictedMargins();

	void removeFromParent();

	IContainerView getParent();

}
