package com.evbetia.player.ui.transition;

/**
 * How the incoming and the outgoing item are swapped.
 */
public enum TransitionType {
	/**
	 * No type was configured; the transition uses its own default.
	 */
	DEFAULT,
	/**
	 * The incoming item fades in over the outgoing one, which keeps its last frame.
	 */
	COVER,
	/**
	 * The outgoing item fades out on top of the incoming one, which is already running.
	 */
	COMPLEX
}
