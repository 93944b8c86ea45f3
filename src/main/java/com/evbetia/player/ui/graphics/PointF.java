package com.evbetia.player.ui.graphics;

/**
 * Platform-free pair of float coordinates (a point, a size or a scale).
 */
public class PointF {

	public float x;
	public float y;

	public PointF(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Exact comparison of both coordinates.
	 */
	public boolean equals(float x, float y) {
		return this.x == x && this.y == y;
	}
}
